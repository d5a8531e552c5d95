/*
 * Describes a user profile with card images, company and department names, a mobile number and
 * follow and card statuses; every field is a string, and the class is Serializable.
 */
package com.allaren.ficc.model;

import java.io.Serializable;

public class UserDetailModel implements Serializable {
	public String card_back_url;
	public String card_id;
	public String card_front_url;
	public String cardstatus;
	public String followstatus;
	public String company_full;
	public String company_location;
	public String company_short;
	public String department_full;
	public String department_short;
	public String id;
	public String headimg;
	public String status;
	public String mobile1;
	public String name;
	public String title;
	public String ufollowstatus;
	public String auth_type;
}
