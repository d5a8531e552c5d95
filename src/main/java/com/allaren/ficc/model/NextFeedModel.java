/*
 * Identifies a feed entry by type, feed_id, ref_feed and hash_uid.
 */
package com.allaren.ficc.model;

public class NextFeedModel {
	public String type;
	public String feed_id;
	public String ref_feed;
	public String hash_uid;
}
