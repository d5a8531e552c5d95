/*
 * Describes one user in a follow list; status starts at -1 until it is assigned.
 */
package com.allaren.ficc.model;

public class FollowListModel {
    public String uid;
    public String headimg;
    public String company_short;
    public String department_short;
    public String name;
    public String ifid;
    public int status = -1;
    public String title;
}
