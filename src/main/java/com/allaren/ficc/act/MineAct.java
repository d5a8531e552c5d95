/*
 * Hosts MineFragment under a "settings" toolbar action and closes when a logout event arrives on
 * the app's event bus.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;

import com.allaren.ficc.R;
import com.allaren.ficc.fragment.MineFragment;
import com.allaren.ficc.util.FiccToAct;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

public class MineAct extends BaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_simple_frag);
        setTitle("个人中心");
        setRightText("设置");
        // The fragment is added on every onCreate into fl_container from act_simple_frag.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_container, MineFragment.newInstance()).commit();
    }

    @Override
    protected void on_right_click() {
        // The analytics event is logged before the settings screen opens.
        MobclickAgent.onEvent(mContext, "tap_usercenter_setting");
        FiccToAct.toAct(mContext, SettingAct.class);
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        switch (intent.getAction()) {
            case "logout":
                finish();
                break;
            default:
                break;
        }

    }

}
