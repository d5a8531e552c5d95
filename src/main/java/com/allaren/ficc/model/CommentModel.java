/*
 * Serializable holder for one comment: ids, sender fields prefixed f_, recipient fields prefixed
 * t_, content, type and a long comment_time.
 */
package com.allaren.ficc.model;

import java.io.Serializable;

public class CommentModel implements Serializable{

    public String comment_id;
    public String comment_seq;
    public String feed_id;
    public String f_img;
    public String f_uid;
    public String f_name;
    public String f_company;
    public String t_uid;
    public String t_name;
    public long comment_time;
    public int type;
    public String content;
}
