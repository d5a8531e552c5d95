/*
 * Response carrying a list of FetchUrlModel items beside the BaseResp status.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.FetchUrlModel;

import java.util.List;

public class FetchUrlsResp extends BaseResp {

    /**
     * result : [{},{},{}]
     */

    public List<FetchUrlModel> result;
}
