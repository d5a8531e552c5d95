/*
 * Response carrying a list of UserDetailModel items beside the BaseResp status.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.UserDetailModel;

import java.util.List;

public class UserDetailResp extends BaseResp {

    /**
     * result : [{},{},{}]
     */

    public List<UserDetailModel> result;
}
