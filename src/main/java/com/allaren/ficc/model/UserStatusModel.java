/*
 * Holds the ufollowstatus, followstatus and cardstatus values as strings.
 */
package com.allaren.ficc.model;

public class UserStatusModel {
    public String ufollowstatus;
    public String followstatus;
    public String cardstatus;
}
