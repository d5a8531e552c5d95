/*
 * Holds one record of itime, uid, name and cid, all as strings.
 */
package com.allaren.ficc.model;

public class PropertyFavModel {

    public String itime;
    public String uid;
    public String name;
    public String cid;
}
