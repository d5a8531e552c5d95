/*
 * Abstract base for chat controllers: it keeps the activity, root view and contact for subclasses,
 * which must implement the ActionCallBack methods.
 */
package com.allaren.ficc.viewcontroller;

import android.app.Activity;
import android.view.View;

import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.model.Contact;

public abstract class ChatController implements ActionCallBack {

    protected Activity mContext;
    protected Contact contact;
    protected View root;

    public ChatController(Activity context,View root, Contact contact){
        this.mContext = context;
        this.contact = contact;
        this.root = root;
    }

}
