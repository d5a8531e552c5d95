/*
 * Response carrying a plain list of BannerModel items beside the BaseResp status.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.BannerModel;

import java.util.List;

public class BannerResp extends BaseResp {

    /**
     * result : [{},{},{}]
     */

    public List<BannerModel> result;
}
