/*
 * Holds one property as pid, tid, value and tag; it is Serializable, like the RequireListModel
 * that lists it.
 */
package com.allaren.ficc.model;

import java.io.Serializable;

public class PropertyModel implements Serializable{
	public String pid;
	public String tid;
	public String value;
	public String tag;
}
