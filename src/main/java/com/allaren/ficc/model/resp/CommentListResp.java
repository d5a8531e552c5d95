/*
 * Response for one page of comments: Rst holds the CommentModel list and a NextCommentModel
 * cursor, which the sample shows carrying neworder and parentid.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.NextCommentModel;

import java.util.List;

public class CommentListResp extends BaseResp {

    /**
     * result : {"next":{"neworder":20,"parentid":10},"result":[{},{},{}]}
     */

    public Rst result;

    public static class Rst {

        public NextCommentModel next;
        public List<CommentModel> result;
    }
}
