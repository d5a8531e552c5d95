/*
 * Paged response of ChatUserModel items; Rst inherits recordsTotal and recordsFiltered from
 * BaseListResp, so the counts and the list arrive together under result.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.ChatUserModel;

import java.util.List;

public class ChatUserResp extends BaseResp {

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
        public List<ChatUserModel> data;
    }
}
