/*
 * Confirmation screen shown after a requirement is published, with an inline link to the user's
 * published requirements and a button back to the main screen.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.util.FiccToAct;

/**
 * 
 * 发布完成
 */
public class PublishedAct extends BaseAct implements View.OnClickListener {
	private TextView tv_desc;
	private TextView tv_home;
	private String desc="可在个人中心查看已发布需求";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.act_published);
		setTitle("发布完成");
		
		tv_desc=(TextView)findViewById(R.id.tv_desc);
		tv_home=(TextView)findViewById(R.id.tv_home);
		
		tv_home.setOnClickListener(this);
		
		
		SpannableString ss=new SpannableString(desc);
		// The span covers the four characters of 个人中心 from where indexOf finds them, so desc must
		// keep that phrase for the link to land on it.
		int index=desc.indexOf("个人中心");
		ss.setSpan(new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				FiccToAct.toAct(mContext,MyPubRequireAct.class);
				finish();
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				// Draws the link orange and underlined in place of the default link styling.
				ds.setColor(getResources().getColor(R.color.txt_orange));
				ds.setUnderlineText(true);
			}
		}, index, index+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		tv_desc.setText(ss);
		tv_desc.setMovementMethod(LinkMovementMethod.getInstance());   //记得加上这句话才能点击
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_home:
			Intent intent=new Intent(mContext,MainAct.class);
			// If MainAct is already in the task, CLEAR_TOP removes the activities above it, so the
			// publish screens are not left on the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
			finish();
			break;
		}
	}
}
