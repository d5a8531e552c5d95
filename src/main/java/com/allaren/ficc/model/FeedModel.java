/*
 * Describes one feed entry with its info block and the posting user. The class and both nested
 * types implement Serializable, because Java serialization of a FeedModel also writes the FeedInfo
 * and FeedUser objects it holds.
 */
package com.allaren.ficc.model;

import java.io.Serializable;
import java.util.List;

public class FeedModel implements Serializable {
	public long feed_datetime;
	public int m_status;
	public String ref_feed;
	public String feed_id;
	public String hash_uid;
	public int o_status;
	public int type;
	public FeedInfo info;
	public int status;
	public FeedUser user;

	public static class FeedInfo implements Serializable {
		public String headimg;
		public String name;
		public String uid;
		public String sid;
		public String content;
		public String company_short;
		public String ustatus;
		public String id;
		public String text;
		public List<String> images;
	}
	
	public static class FeedUser implements Serializable{
		public String headimg;
		public String name;
		public String uid;
		public String company_short;
		public String ustatus;
	}
}
