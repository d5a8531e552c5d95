/*
 * Paged response of RequireListModel items. Rst also carries facet, a RequireCountModel list,
 * alongside the inherited recordsTotal and recordsFiltered counts.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.RequireCountModel;
import com.allaren.ficc.model.RequireListModel;

import java.util.List;

public class RequireListResp extends BaseResp {

    /**
     * result : {"recordsTotal":16,"recordsFiltered":4,"data":[{},{},{},{}]}
     */

    public Rst result;

    public static class Rst extends BaseListResp {
        public List<RequireListModel> data;
        public List<RequireCountModel> facet;
    }
}
