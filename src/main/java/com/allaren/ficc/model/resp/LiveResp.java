/*
 * Paged response whose Rst pairs the inherited record counts with a list of LiveModel items.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.LiveModel;

import java.util.List;

public class LiveResp extends BaseResp {

    /**
     * result : {"recordsTotal":6,"recordsFiltered":3,"data":[]}
     */

    public Rst result;

    public static class Rst extends BaseListResp {
        public List<LiveModel> data;
    }
}
