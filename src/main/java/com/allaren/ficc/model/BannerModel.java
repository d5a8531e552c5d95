/*
 * Plain holder of a banner's id, type, title, link and icon strings.
 */
package com.allaren.ficc.model;

public class BannerModel {

    public String id;
    public String type;
    public String title;
    public String link;
    public String icon;
}
