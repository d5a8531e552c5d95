/*
 * Settings screen that binds each row to an action: invite and about pages, a feedback email, an
 * update check, cache clearing, a support call and logout. The message-notification switch reads
 * and writes the boolean preference "push_noti", which defaults to true. Cache clearing and logout
 * act only inside the success callback of a confirmation alert from FiccUtil.showAlert. Logout
 * clears the user through UserManager, posts an Intent with action "logout" on the app bus for
 * other listeners, and closes the screen.
 */
package com.allaren.ficc.act;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.FileUtils;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.util.UpdateUtil;
import com.allaren.ficc.view.CoolSwitch;

public class SettingAct extends BaseAct implements View.OnClickListener, CoolSwitch.OnCheckedListener {

	private TextView tv_version_name;
	private CoolSwitch cs_msg_noti;
	private RelativeLayout rl_invite;
	private RelativeLayout rl_feedback;
	private RelativeLayout rl_update;
	private RelativeLayout rl_clear_cache;
	private RelativeLayout rl_service_call;
	private RelativeLayout rl_about;
	private TextView tv_logout;
	private TextView tv_cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.act_setting);
		setTitle("设置");
		cs_msg_noti = (CoolSwitch) findViewById(R.id.cs_msg_noti);
		rl_invite = (RelativeLayout) findViewById(R.id.rl_invite);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		rl_update = (RelativeLayout) findViewById(R.id.rl_update);
		rl_clear_cache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
		rl_service_call = (RelativeLayout) findViewById(R.id.rl_service_call);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		tv_logout = (TextView) findViewById(R.id.tv_logout);
		tv_cache = (TextView) findViewById(R.id.tv_cache);
		tv_version_name = (TextView) findViewById(R.id.tv_version_name);
		rl_invite.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		rl_update.setOnClickListener(this);
		rl_clear_cache.setOnClickListener(this);
		rl_service_call.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		tv_logout.setOnClickListener(this);
		// The initial state is applied before the listener is attached, so no callback from
		// setChecked can reach onChecked yet.
		cs_msg_noti.setChecked(SharedPreferencesUtil.instance().getBooleanExtra("push_noti", true));
		cs_msg_noti.setCheckedListener(this);
		// Shows the version name with a "V" prefix.
		tv_version_name.setText("V" + UpdateUtil.getVersionName(this));
		// Any failure while sizing the cache is ignored, and the label keeps whatever text the
		// layout gave it.
		try {
			tv_cache.setText(FileUtils.getTotalCacheSize(mContext));
		} catch (Exception e) {
		}
	}

	@Override
	public boolean isSupportToolBar() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_invite:
			FiccToAct.toAct(mContext, InviteAct.class);
			break;
		case R.id.rl_feedback:
			// ACTION_SENDTO with a mailto URI matches only email apps. If no app can handle it,
			// startActivity throws ActivityNotFoundException, and a toast says so.
			Intent email = new Intent(android.content.Intent.ACTION_SENDTO);
			email.setData(Uri.parse("mailto:feedback@mail.example"));
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, "意见反馈");
			try {
				startActivity(email);
			} catch (ActivityNotFoundException anfe) {
				FiccAlert.showToast(mContext, "没有找到邮件程序");
			}
			break;
		case R.id.rl_update:
			UpdateUtil.checkUpdate(mContext, false);
			break;
		case R.id.rl_clear_cache:
			// The cache is cleared only in onSuccess; onFailed does nothing, so declining leaves
			// the cache as it is.
			FiccUtil.showAlert("确认清除缓存?", mContext, new ActionCallBack() {

				@Override
				public void onSuccess(Object t, int type, String... id) {
					FileUtils.clearAllCache(mContext);
					FiccAlert.showToast(mContext, "清除缓存成功");
					// The label is emptied rather than recomputed after clearing.
					tv_cache.setText("");
				}

				@Override
				public void onFailed(VolleyError error) {

				}
			});
			break;
		case R.id.rl_service_call:
			// Passes a title, a note about calling hours and the support number to FiccUtil.call.
			FiccUtil.call("联系客服", "建议您工作日9:00~20:00拨打", "010-5555-0100", SettingAct.this, null);
			break;
		case R.id.rl_about:
			FiccToAct.toAct(mContext, AboutAct.class);
			break;
		case R.id.tv_logout:
			FiccUtil.showAlert("确认退出登录吗？", mContext, new com.allaren.ficc.biz.ActionCallBack() {

				@Override
				public void onSuccess(Object t, int type, String... id) {
					// User data is cleared before the bus event is posted, so subscribers handling
					// "logout" already see the logged-out state.
					UserManager.logout();
					FiccApp.getBus().post(new Intent("logout"));
					finish();
				}

				@Override
				public void onFailed(VolleyError error) {
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void onChecked(boolean isChecked) {
		// Writes to the same key that onCreate reads, so the switch state survives reopening the
		// screen.
		SharedPreferencesUtil.instance().putBooleanExtra("push_noti", isChecked);
	}

}
