/*
 * Pairs one feed entry with the list of its comments.
 */
package com.allaren.ficc.model;

public class FeedListModel {
	public FeedModel feed;
	public CommentListModel comment;
}
