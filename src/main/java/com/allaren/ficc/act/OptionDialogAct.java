/*
 * Dialog-style activity without a toolbar that offers a copy action. Tapping it returns RESULT_OK
 * with the same "position" it was started with, so the caller can tell which item to act on.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allaren.ficc.R;

public class OptionDialogAct extends BaseAct implements View.OnClickListener {
    private TextView tv_copy;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.option_act);
        tv_copy = (TextView) findViewById(R.id.tv_copy);
        tv_copy.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Defaults to -1 when the extra is absent, and that value is returned as is.
        position = intent.getIntExtra("position", -1);
    }

    @Override
    public boolean isSupportToolBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_copy:
                setResult(RESULT_OK, new Intent().putExtra("position", position));
                finish();
                break;
        }
    }
}
