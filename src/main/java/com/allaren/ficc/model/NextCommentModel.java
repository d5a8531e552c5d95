/*
 * Holds a comment id together with its comment sequence value.
 */
package com.allaren.ficc.model;

public class NextCommentModel {
	public String comment_id;
	public String comment_seq;
}
