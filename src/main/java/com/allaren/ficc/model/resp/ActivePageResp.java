/*
 * Holds a paged list of ActiveModel items: code and msg come from BaseResp, and the record counts
 * come from BaseListResp through Rst.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.ActiveModel;

import java.util.List;

public class ActivePageResp extends BaseResp {

    /**
     * result : {"recordsTotal":6,"recordsFiltered":3,"data":[]}
     */

    public Rst result;

    public static class Rst extends BaseListResp {
        /**
         * recordsTotal : 6
         * recordsFiltered : 3
         * data : []
         */
        public List<ActiveModel> data;
    }
}
