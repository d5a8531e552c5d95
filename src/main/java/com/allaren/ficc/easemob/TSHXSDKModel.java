/*
 * Fixes the chat SDK model's settings: invitations are always accepted, the HX roster is unused,
 * debug mode is off, and the app's package name serves as the process name.
 */
package com.allaren.ficc.easemob;

import android.content.Context;

import com.allaren.ficc.easemob.hxlib.model.DefaultHXSDKModel;

public class TSHXSDKModel extends DefaultHXSDKModel {

    /**
     * the data model
     * @param ctx
     */
    public TSHXSDKModel(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean getAcceptInvitationAlways(){
        return true;
    }

    @Override
    public boolean getUseHXRoster() {
        return false;
    }


    @Override
    public boolean isDebugMode() {

        return false;
    }


    @Override
    public String getAppProcessName(){

        return context.getPackageName();
    }

}
