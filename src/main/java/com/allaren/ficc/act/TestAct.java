/*
 * A test screen whose button loads a fixed remote image address into a WebImageView, to exercise
 * its network loading; nothing else in this screen uses the image.
 */
package com.allaren.ficc.act;

import android.os.Bundle;
import android.view.View;

import com.allaren.ficc.R;
import com.allaren.ficc.view.WebImageView;

public class TestAct extends BaseAct{

    private WebImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_test);
        image=(WebImageView) findViewById(R.id.image);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setImageUrl("http://images.example/2016/05/18/573c209744f4cb3e00000016.jpg");
            }
        });
    }
}
