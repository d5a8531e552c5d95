/*
 * Paged response whose Rst pairs the inherited recordsTotal and recordsFiltered counts with a list
 * of RecommendUserModel items.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.RecommendUserModel;

import java.util.List;

public class RecommendUserResp extends BaseResp {

    /**
     * result : {"recordsTotal":6,"recordsFiltered":3,"data":[]}
     */

    public Rst result;

    public static class Rst extends BaseListResp {
        public List<RecommendUserModel> data;
    }
}
