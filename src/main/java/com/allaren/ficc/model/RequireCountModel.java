/*
 * Groups value and count pairs under one key, with counts kept as strings.
 */
package com.allaren.ficc.model;

import java.util.List;

public class RequireCountModel {
	public String key;
	public List<Item> items;
	
	public static class Item {
		public String value;
		public String count;
	}
}
