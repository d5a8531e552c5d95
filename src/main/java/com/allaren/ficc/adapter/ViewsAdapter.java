/*
 * Binds ViewModel rows with avatar, name, company, department and a follow ActionButton, reusing
 * rows through a ViewHolder kept in the view tag. The button state comes from the integer fields
 * status1 and status2. The button is hidden only on the logged-in user's own row, and it is given
 * the row's uid and the callback from the constructor.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.ViewModel;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class ViewsAdapter extends BaseAdapter<ViewModel> {

	private ActionCallBack cb;

	public ViewsAdapter(Context context, ActionCallBack callBack) {
		super(context);
		this.cb = callBack;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_view, parent, false);
			holder = new ViewHolder();
			holder.iv_avatar = (WebImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			holder.tv_department = (TextView) convertView
					.findViewById(R.id.tv_department);
			holder.ab_follow = (ActionButton) convertView
					.findViewById(R.id.ab_follow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ViewModel model = getItem(position);
		holder.tv_name.setText(model.name);
		holder.iv_avatar.setCycleImageUrl(model.headimg);
		
		// FOLLOW is the default. status1=1 with status2=1 gives FOLLOW_BOTH, and status1=1 with
		// status2=0 gives FOLLOWED. Any other pair, such as status1=0 with status2=1, stays
		// FOLLOW.
		ActionButtonController.State state = ActionButtonController.State.FOLLOW;
		if (model.status1==1
				&& model.status2==1) {
			state = ActionButtonController.State.FOLLOW_BOTH;
		} else if (model.status1==1
				&& model.status2==0) {
			state = ActionButtonController.State.FOLLOWED;
		}
		// isLogin is tested first, so getUserInfo is read only for a logged-in user, and a
		// logged-out viewer always sees the button. model.uid must not be null.
		if(UserManager.isLogin() && model.uid.equals(UserManager.getUserInfo().id)){
			holder.ab_follow.setVisibility(View.GONE);
		}else {
			holder.ab_follow.setVisibility(View.VISIBLE);
			holder.ab_follow.setState(model.uid, state, cb);
		}
		// The event name is set on every bind, including rows where the button is hidden.
		holder.ab_follow.setEvent("tap_browselist_follow");
		holder.tv_department.setText(model.department_full);
		holder.tv_unit.setText(model.company_full);
		return convertView;
	}

	static class ViewHolder {
		WebImageView iv_avatar;
		TextView tv_name;
		TextView tv_time;
		TextView tv_title;
		TextView tv_unit;
		TextView tv_department;
		ActionButton ab_follow;
	}
}
