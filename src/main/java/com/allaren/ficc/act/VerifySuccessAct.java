/*
 * Confirmation screen with two buttons: "pass" just closes it, and "next" opens ChoosePropertyAct
 * and then closes. Opening it clears the show_verify_success preference flag.
 */
package com.allaren.ficc.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.SharedPreferencesUtil;

public class VerifySuccessAct extends BaseAct implements View.OnClickListener {

    private TextView tv_pass;
    private TextView tv_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_verify);
        tv_pass = (TextView) findViewById(R.id.tv_pass);
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_pass.setOnClickListener(this);
        tv_next.setOnClickListener(this);

        // Clearing the flag on open means code that checks show_verify_success sees false after
        // the first display.
        SharedPreferencesUtil.instance().putBooleanExtra("show_verify_success", false);
    }

    @Override
    public boolean isSupportToolBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pass:
                finish();
                break;
            case R.id.tv_next:
                FiccToAct.toAct(mContext, ChoosePropertyAct.class);
                finish();
                break;
        }
    }
}
