/*
 * Holds two strings, sign and sid.
 */
package com.allaren.ficc.model;

public class UserSignModel {
    public String sign;
    public String sid;
}
