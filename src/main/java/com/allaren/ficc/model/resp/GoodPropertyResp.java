/*
 * Paged response whose Rst pairs the inherited recordsTotal and recordsFiltered counts with a list
 * of GoodPropertyModel items.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.GoodPropertyModel;

import java.util.List;

public class GoodPropertyResp extends BaseResp {

    /**
     * result : {"recordsTotal":6,"recordsFiltered":3,"data":[]}
     */

    public Rst result;

    public static class Rst extends BaseListResp {

        public List<GoodPropertyModel> data;
    }
}
