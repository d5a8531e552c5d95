/*
 * Holds a user's identity and company fields together with an item's type, id, link, aid and icon.
 */
package com.allaren.ficc.model;

public class GoodPropertyModel {
    public String uid;
    public String headimg;
    public String name;
    public String title;
    public String company_short;
    public String department_short;
    public int type;
    public String id;
    public String link;
    public String aid;
    public String icon;
}
