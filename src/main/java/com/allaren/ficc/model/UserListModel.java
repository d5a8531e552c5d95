/*
 * Describes one user list entry, with its follow flags kept as strings.
 */
package com.allaren.ficc.model;

public class UserListModel {
    public String ifFollow;
    public String name;
    public String company_full;
    public String uifFollow;
    public String id;
    public String headimg;
}
