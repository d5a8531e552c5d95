/*
 * Describes one live entry; timeMills stays -1 until a time is assigned.
 */
package com.allaren.ficc.model;

public class LiveModel {
	public int id;
	public int opid;
	public String itime;
	public String title;
	public String name;
	public String content;
	public String showTime;
	public long timeMills = -1;
}
