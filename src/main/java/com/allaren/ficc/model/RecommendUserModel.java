/*
 * Describes a recommended user, with ifFollow and uifFollow kept as strings alongside the profile
 * fields.
 */
package com.allaren.ficc.model;

public class RecommendUserModel {
    public String ifFollow;
    public String id;
    public String headimg;
    public String name;
    public String status;
    public String company_full;
    public String company_short;
    public String uifFollow;
}
