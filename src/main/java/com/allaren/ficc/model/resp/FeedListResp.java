/*
 * Response for one page of feeds: Rst holds a total count, the FeedListModel list and a
 * NextFeedModel cursor. Rst does not extend BaseListResp, so it has no recordsFiltered count.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.FeedListModel;
import com.allaren.ficc.model.NextFeedModel;

import java.util.List;

public class FeedListResp extends BaseResp {

    /**
     * result : {"recordsTotal":6,"feeds":[{},{},{}],"next":{"neworder":6,"postid":7}}
     */

    public Rst result;

    public static class Rst {
        /**
         * recordsTotal : 6
         * feeds : [{},{},{}]
         * next : {"neworder":6,"postid":7}
         */

        public int recordsTotal;
        public List<FeedListModel> feeds;
        public NextFeedModel next;
    }
}
