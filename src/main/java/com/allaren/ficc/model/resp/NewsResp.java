/*
 * Paged news response: Rst inherits the record counts and holds a NewsModel list. In the sample,
 * recordsTotal is 16 and the data list has four items, matching recordsFiltered 4.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.NewsModel;

import java.util.List;

public class NewsResp extends BaseResp {

    /**
     * result : {"recordsTotal":16,"recordsFiltered":4,"data":[{},{},{},{}]}
     */

    public Rst result;

    public static class Rst extends BaseListResp {
        /**
         * recordsTotal : 16
         * recordsFiltered : 4
         * data : [{},{},{},{}]
         */
        public List<NewsModel> data;
    }
}
