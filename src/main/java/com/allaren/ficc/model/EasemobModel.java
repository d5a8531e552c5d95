/*
 * Holds a chat login pair of username and password.
 */
package com.allaren.ficc.model;

public class EasemobModel {
    public String username;
    public String password;
}
