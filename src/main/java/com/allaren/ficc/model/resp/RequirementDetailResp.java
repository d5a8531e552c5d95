/*
 * Response whose result is a bare RequireListModel list, the same element type that SearchResp
 * uses.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.RequireListModel;

import java.util.List;

public class RequirementDetailResp extends BaseResp {

    /**
     * result : []
     */

    public List<RequireListModel> result;
}
