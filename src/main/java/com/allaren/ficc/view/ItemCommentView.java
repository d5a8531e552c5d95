/*
 * Empty class with no fields or methods.
 */
package com.allaren.ficc.view;

public class ItemCommentView {
}
