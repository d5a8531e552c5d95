/*
 * Describes one requirement entry with its poster, amount, dates, tags and property list, and
 * implements Serializable so the whole entry can be written by Java serialization.
 */
package com.allaren.ficc.model;

import java.io.Serializable;
import java.util.List;

public class RequireListModel implements Serializable {
	public String amount;
	public String browse;
	public List<BrowserModel> browsers;
	public String cid;
	public String cname;
	public String company_full;
	public String content;
	public String currency;
	public String etime;
	public String headimg;
	public String id;
	public String itime;
	public String name;
	public String opid;
	public String sid;
	public String stime;
	public String tel;
	public String tags;
	public String tids;
	public int status;
	public String uid;
	public String values;
	public String is_collect;
	/**
	 * Its element type, PropertyModel, also implements Serializable.
	 */
	public List<PropertyModel> propertyData;
}
