/*
 * Response carrying a plain list of ActiveModel items beside the BaseResp status.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.ActiveModel;

import java.util.List;

public class ActiveResp extends BaseResp {

    /**
     * result : [{},{},{}]
     */

    public List<ActiveModel> result;
}
