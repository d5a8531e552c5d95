/*
 * Binds one row per recommended user: the avatar, or a default image when none is given, the name,
 * the short company name and an ActionButton. The button's follow state comes from two flags, and
 * its action goes through the callback inherited from CallBackAdapter. Rows reuse a ViewHolder
 * kept in the view tag.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.model.RecommendUserModel;
import com.allaren.ficc.util.TDebug;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class PreferPersonAdapter extends CallBackAdapter<RecommendUserModel> {
	public PreferPersonAdapter(Context context, ActionCallBack callBack) {
		super(context, callBack);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_prefer_person, parent,
					false);
			holder = new ViewHolder();
			holder.iv_avatar = (WebImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			holder.actionbutton = (ActionButton) convertView.findViewById(R.id.actionbutton);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		final RecommendUserModel model = getItem(position);
		// Passes the position and avatar URL to TDebug.e under the "useradapter" tag on every
		// bind.
		TDebug.e("useradapter", position +"      " +model.headimg);
		if(TextUtils.isEmpty(model.headimg))
			holder.iv_avatar.setImageResource(R.drawable.avatar_small);
		else
			holder.iv_avatar.setCycleImageUrl(model.headimg);
		holder.tv_name.setText(model.name);
		holder.tv_unit.setText(model.company_short);
		// Both flags "1" gives FOLLOW_BOTH, ifFollow "1" alone gives FOLLOWED and ifFollow "0"
		// gives FOLLOW; uifFollow is read only when ifFollow is "1", and other ifFollow values
		// select no state here.
		if("1".equals(model.ifFollow) && "1".equals(model.uifFollow)){
			holder.actionbutton.setState(model.id, ActionButtonController.State.FOLLOW_BOTH, callBack);
		}else if("1".equals(model.ifFollow)){
			holder.actionbutton.setState(model.id, ActionButtonController.State.FOLLOWED, callBack);
		}else if("0".equals(model.ifFollow)){
			holder.actionbutton.setState(model.id, ActionButtonController.State.FOLLOW, callBack);
		}
		return convertView;
	}

	static class ViewHolder {
		WebImageView iv_avatar;
		TextView tv_name;
		TextView tv_unit;
		ActionButton actionbutton;
	}

}
