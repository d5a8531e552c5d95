/*
 * Shows the about screen, with the app version prefixed by "V" and two rows that open the guide
 * screen and the global web view screen.
 */
package com.allaren.ficc.act;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.UpdateUtil;

/**
 * 类描述：关于领金
 */
public class AboutAct extends BaseAct implements View.OnClickListener {

    private RelativeLayout rl_wec, rl_service;
    private TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setLayout(R.layout.act_about);
        this.setTitle("关于领金");
        rl_wec = (RelativeLayout)findViewById(R.id.rl_wec);
        rl_service = (RelativeLayout)findViewById(R.id.rl_service);
        tv_version = (TextView)findViewById(R.id.tv_version);
        tv_version.setText("V" + UpdateUtil.getVersionName(mContext));

        rl_wec.setOnClickListener(this);
        rl_service.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps from any other view fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.rl_wec:
                FiccToAct.toAct(mContext, GuideActivity.class);
                break;
            case R.id.rl_service:
                FiccToAct.toAct(mContext, GlobalWebViewActivity.class);
                break;
        }
    }
}
