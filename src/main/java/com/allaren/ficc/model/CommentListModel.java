/*
 * Comments page holder with total count, comment list, next-page info, and show_nums starting at
 * 2.
 */
package com.allaren.ficc.model;

import java.util.List;

public class CommentListModel {

    public int comment_nums;
    public int show_nums = 2;
    public List<CommentModel> comments;
    public NextCommentModel next;
}
