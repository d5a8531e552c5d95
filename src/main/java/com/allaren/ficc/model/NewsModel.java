/*
 * Describes one news item with its source name, link, icon list and counters such as browse and
 * order.
 */
package com.allaren.ficc.model;

import java.util.List;

public class NewsModel {
    public String itime;
    public String name;
    public String weixin_number;
    public List<String> icon;
    public String title;
    public int mid;
    public int browse;
    public int id;
    public int iconlen;
    public int order;
    public String linkman;
    public String url;
}
