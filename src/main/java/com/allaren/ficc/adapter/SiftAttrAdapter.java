package com.allaren.ficc.adapter;

/**
 * Only the type of an unused field of the deprecated MoreSiftAct; the attribute list there is shown
 * by ExpandAttrAdapter.
 */
public class SiftAttrAdapter {
}
