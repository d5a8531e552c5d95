/*
 * Callback interface through which an implementer receives a new title string.
 */
package com.allaren.ficc.listener;

public interface OnUpdateTitleListener {
    public void updateTitle(String title);
}
