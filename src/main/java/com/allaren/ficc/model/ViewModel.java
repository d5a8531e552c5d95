/*
 * Holds a user's profile fields with a long diftime and two int statuses.
 */
package com.allaren.ficc.model;

public class ViewModel {
	public String uid;
	public String headimg;
	public String name;
	public String company_full;
	public String department_full;
	public long diftime;
	public int status1;
	public int status2;
}
