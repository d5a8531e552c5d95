/*
 * Paged response whose Rst pairs the inherited record counts with a list of CardStatusModel items,
 * and success is read from code.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.CardStatusModel;

import java.util.List;

public class CardStatusResp extends BaseResp {

    /**
     * code : 0
     * result : {"recordsTotal":6,"recordsFiltered":3,"data":[]}
     */

    public Rst result;

    public static class Rst extends BaseListResp {

        public List<CardStatusModel> data;
    }
}
