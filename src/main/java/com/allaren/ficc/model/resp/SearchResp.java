/*
 * Response whose result is a plain list of RequireListModel items.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.RequireListModel;

import java.util.List;

public class SearchResp extends BaseResp {

    /**
     * result : []
     */

    public List<RequireListModel> result;
}
