/*
 * Holds a named item with its id, icon and a count string.
 */
package com.allaren.ficc.model;

public class UserCountModel {
    public String id;
    public String name;
    public String num;
    public String icon;
}
