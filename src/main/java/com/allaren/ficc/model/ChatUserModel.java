/*
 * Plain holder for a chat partner's profile, three integer status fields and a diftime string.
 */
package com.allaren.ficc.model;

public class ChatUserModel {

    public String uid;
    public String name;
    public String company_full;
    public String department_full;
    public String headimg;
    public int status;
    public int status1;
    public int status2;
    public String diftime;
}
