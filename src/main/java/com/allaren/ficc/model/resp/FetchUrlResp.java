/*
 * Response holding one FetchUrlModel, which the sample shows with a type, an id and og page
 * metadata.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.FetchUrlModel;

public class FetchUrlResp extends BaseResp {

    /**
     * result : {"type":"video","vid":"HJpxgRWNljD3ZAKLe5K5E1lkgkM.","og":{"title":"123","site":"","desc":"","image":""}}
     */

    public FetchUrlModel result;
}
