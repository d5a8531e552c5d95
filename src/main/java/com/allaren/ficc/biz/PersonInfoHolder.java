/*
 * Binds a feed author's header and sends a tap on the avatar or name to UserDetailAct. The click
 * listener reads the model saved by the latest setData, so setData must run before a tap.
 */
package com.allaren.ficc.biz;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.model.FeedModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.view.WebImageView;
import com.umeng.analytics.MobclickAgent;

/**
 * Header of a feed row: the author's avatar, name and company. Tapping the avatar or the name
 * opens the author's detail page.
 */
public class PersonInfoHolder implements IEventListener {

	public WebImageView iv_avatar;
	public TextView tv_name;
	public TextView tv_unit;
	private FeedModel model;
	/**
	 * Umeng event prefix; when empty or null, taps are not reported.
	 */
	private String mEvent;

	public PersonInfoHolder(View view) {
		iv_avatar = (WebImageView) view.findViewById(R.id.iv_avatar);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_unit = (TextView) view.findViewById(R.id.tv_unit);

		View.OnClickListener toUser = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(mEvent)) {
					// For example, event "feed_" reports "feed_header".
					MobclickAgent.onEvent(v.getContext(), mEvent + "header");
				}
				// Opens the page by the uid of the model last bound.
				FiccToAct.toActById(v.getContext(), UserDetailAct.class, model.user.uid);
			}
		};
		iv_avatar.setOnClickListener(toUser);
		tv_name.setOnClickListener(toUser);
	}

	public void setData(FeedModel model) {
		this.model = model;
		FeedModel.FeedUser user = model.user;
		// Without a headimg the default small avatar is shown; otherwise the image is drawn as a
		// circle.
		if (TextUtils.isEmpty(user.headimg)) {
			iv_avatar.setImageResource(R.drawable.avatar_small);
		} else {
			iv_avatar.setCycleImageUrl(user.headimg);
		}
		tv_name.setText(user.name);
		// For example, company_short "ABC" shows "@ABC"; an empty one clears the text.
		tv_unit.setText(TextUtils.isEmpty(user.company_short) ? "" : "@" + user.company_short);
	}

	@Override
	public String getEvent() {
		return mEvent;
	}

	@Override
	public void setEvent(String event) {
		mEvent = event;
	}
}
