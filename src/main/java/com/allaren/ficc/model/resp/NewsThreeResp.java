/*
 * Response carrying a plain list of NewsModel items, without paging counts.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.NewsModel;

import java.util.List;

public class NewsThreeResp extends BaseResp {

    /**
     * result : [{},{},{}]
     */

    public List<NewsModel> result;
}
