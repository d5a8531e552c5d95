/*
 * Binds UserListModel rows to a person layout with avatar, name, company and a follow
 * ActionButton, reusing rows through a ViewHolder kept in the view tag. The button is hidden on
 * the current user's own row. Otherwise its state comes from two server flags, is forced to FOLLOW
 * for a logged-out viewer, and goes to the button with the row's id and the callback given to the
 * constructor.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.UserListModel;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class UserListAdapter extends BaseAdapter<UserListModel> {

	public ActionCallBack callBack;

	public UserListAdapter(Context context, ActionCallBack callBack) {
		super(context);
		this.callBack = callBack;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserListModel model = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_person_action,
					parent, false);
			holder = new ViewHolder();
			holder.iv_avatar = (WebImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			holder.tv_department = (TextView) convertView
					.findViewById(R.id.tv_department);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.actionbutton = (ActionButton) convertView.findViewById(R.id.actionbutton);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_name.setText(model.name);
		// Both branches set an image, so a recycled row never keeps the previous person's avatar;
		// an empty URL falls back to the bundled small avatar.
		if(TextUtils.isEmpty(model.headimg)){
			holder.iv_avatar.setImageResource(R.drawable.avatar_small);
		}else{
			holder.iv_avatar.setCycleImageUrl(model.headimg);
		}
		holder.tv_unit.setText(model.company_full);
		// model.id must not be null, because equals is called on it.
		if(model.id.equals(UserManager.getUserId())){
			holder.actionbutton.setVisibility(View.GONE);
		}else{
			holder.actionbutton.setVisibility(View.VISIBLE);
			ActionButtonController.State state;
			// Both flags "1" gives FOLLOW_BOTH. ifFollow "1" with uifFollow "0" gives FOLLOWED.
			// uifFollow "1" alone, or neither flag, gives FOLLOW.
			if("1".equals(model.uifFollow) && "1".equals(model.ifFollow)){
				state = ActionButtonController.State.FOLLOW_BOTH;
			}else if("1".equals(model.ifFollow)){
				state = ActionButtonController.State.FOLLOWED;
			}else{
				state = ActionButtonController.State.FOLLOW;
			}
			// This runs after the flag checks, so a logged-out viewer always sees FOLLOW whatever
			// the server flags say.
			if(!UserManager.isLogin()){
				state = ActionButtonController.State.FOLLOW;
			}
			holder.actionbutton.setState(model.id, state, callBack);
			holder.actionbutton.setEvent("tap_people_repository_follow");
		}
		return convertView;
	}

	static class ViewHolder {
		WebImageView iv_avatar;
		TextView tv_name;
		TextView tv_unit;
		TextView tv_department;
		TextView tv_title;
		ActionButton actionbutton;
	}
}
