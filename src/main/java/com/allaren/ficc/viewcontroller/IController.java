package com.allaren.ficc.viewcontroller;

/**
 * A section of a screen that loads its own data; refresh reloads it.
 */
public interface IController {

    void refresh();
}
