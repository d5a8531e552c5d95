/*
 * Serializable holder of a user's id, head image and name.
 */
package com.allaren.ficc.model;

import java.io.Serializable;

public class BrowserModel implements Serializable {

    public String uid;
    public String headimg;
    public String name;
}
