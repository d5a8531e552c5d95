/*
 * Hosts IMFragment in the simple fragment container layout under the title "消息中心".
 */
package com.allaren.ficc.act;

import android.os.Bundle;

import com.allaren.ficc.R;
import com.allaren.ficc.easemob.IMFragment;

public class ImAct extends BaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_simple_frag);
        setTitle("消息中心");

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_container, IMFragment.newInstance())
                .commit();
    }

}
