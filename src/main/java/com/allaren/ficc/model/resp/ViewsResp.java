/*
 * Paged response whose Rst pairs the inherited record counts with a list of ViewModel items.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.ViewModel;

import java.util.List;

public class ViewsResp extends BaseResp {


    /**
     * result : {"recordsTotal":6,"recordsFiltered":3,"data":[]}
     */

    public Rst result;

    public static class Rst extends BaseListResp {
        public List<ViewModel> data;
    }
}
