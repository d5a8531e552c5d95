/*
 * Plain holder for one card list entry. Its status fields and auth type are strings, unlike the
 * int statuses in CardStatusModel.
 */
package com.allaren.ficc.model;

public class CardListModel {

    public String uid;
    public String name;
    public String company_short;
    public String department_short;
    public String headimg;
    public String auth_type;
    public String title;
    public String ustatus;
    public String fstatus;
    public String mobile1;
}
