/*
 * Plain holder for a card's owner details, with integer status, aid and type fields and a time
 * string.
 */
package com.allaren.ficc.model;

public class CardStatusModel {

    public String uid;
    public String name;
    public String company_short;
    public String department_short;
    public String headimg;
    public String auth_type;
    public String title;
    public int ustatus;
    public int rstatus;
    public String quid;
    public String time;
    public int aid;
    public int type;
}
