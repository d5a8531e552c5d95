/*
 * Hosts one chat screen and picks a group or single chat fragment from the launching intent.
 * handleIntent reads the type and the Easemob name (hxid), and for single chats the peer uid.
 * onCreate then passes these to the fragment in a Bundle and keeps the fragment as its
 * ActionCallBack. Results from the member screen, bus events and verification notices all reach
 * the fragment through that callback. Leaving a group goes through the Easemob SDK and EMManager,
 * then posts action_quit_group on the app bus before the screen finishes.
 */
package com.allaren.ficc.easemob;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.BaseAct;
import com.allaren.ficc.act.ChatUsersAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.fragment.GroupChatFragment;
import com.allaren.ficc.fragment.SingleChatFragment;
import com.allaren.ficc.listener.OnUpdateTitleListener;
import com.allaren.ficc.manager.ActManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccUtil;
import com.squareup.otto.Subscribe;

/**
 * 聊天页面
 */
public class ChatActivity extends BaseAct implements OnUpdateTitleListener {

	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	public static final String COPY_IMAGE = "EASEMOBIMG";
	
	/**
	 * Request, result and callback type codes share the 10000 range. In this class
	 * REQUEST_CODE_SILENCE starts the member screen, and VERIFY_SUCCESS is sent to the fragment as
	 * a callback type.
	 */
	public static final int RE_SEND_MSG = 10000;
	public static final int SEND_REQ    = 10001;
	public static final int CANCEL_REQ  = 10002;
	public static final int RESULT_CODE_COPY = 10003;
	public static final int RESULT_CODE_DELETE = 10004;
	public static final int REQUEST_CODE_LOCAL = 10005;
	public static final int REQUEST_CODE_CAMERA = 10006;
	 public static final int REQUEST_CODE_SILENCE = 10007;
	public static final int UPDATE_GROUP_USER = 10008;
	public static final int RESPONSE_TO = 10009;
	public static final int KICK_OUT = 10010;
	public static final int VERIFY_SUCCESS = 10011;
	/**
	 * Set from the "type" extra, or -1 when that extra is absent; any value other than the
	 * GroupChat ordinal is handled as a single chat.
	 */
	int chatType  ;
	/**
	 * Easemob conversation name; for single chats it is rebuilt from uid whenever a uid is known.
	 */
	private String toChatUsername;
	public String playMsgId;
	/**
	 * The hosted fragment, cast in onCreate, so both fragment classes must implement
	 * ActionCallBack.
	 */
	private ActionCallBack callBack;
	private RequireListModel requireListModel;
	private String uid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads chatType, toChatUsername, uid and requireListModel, so handleIntent must have
		// filled them before the fragment is built; the fragment receives them only as Bundle
		// arguments.
		super.onCreate(savedInstanceState);
		setLayout(R.layout.act_simple_frag);
		Bundle bundle  = new Bundle() ;
		bundle.putString("hxid",toChatUsername);
		Fragment frag ;
		if (chatType == EMMessage.ChatType.GroupChat.ordinal()) {// 组聊天
			frag = GroupChatFragment.newInstance();
			// Only group chats get the members icon that on_right_click responds to.
			setRightIcon(R.drawable.ic_top_users);
		} else {
			if(requireListModel != null){
				bundle.putSerializable("require", requireListModel);
			}
			bundle.putString("id",uid); 
			frag = SingleChatFragment.newInstance();
		}
		frag.setArguments(bundle);
		this.callBack = (ActionCallBack) frag;
		getSupportFragmentManager().beginTransaction().add(R.id.fl_container,frag).commit();
	}

	@Override
	protected void handleIntent(Intent intent) {
		// Single chats take uid from the require model when one is passed, and otherwise from the
		// "id" extra.
		chatType = intent.getIntExtra("type", -1);
		if (chatType == EMMessage.ChatType.GroupChat.ordinal()) {// 组聊天
			toChatUsername= intent.getStringExtra("hxid");
		} else {
			requireListModel = (RequireListModel) intent.getSerializableExtra("require");
			if(requireListModel != null){
				uid = requireListModel.uid;
			}else{
				uid = intent.getStringExtra("id");
			}
			
			toChatUsername= intent.getStringExtra("hxid");
			// Without a uid, the uid is derived from hxid, e.g. "user42" gives "42", so hxid must
			// be present then; with a uid, hxid is replaced by the name built from it.
			if(TextUtils.isEmpty(uid)){
				uid = toChatUsername.replace("user", "");
			} else {
				toChatUsername = FiccUtil.buildEasemobName(uid);
			}
		}
	}

	
	protected void on_right_click() {
		Intent intent = new Intent(this,ChatUsersAct.class); 
		// getContact must return a cached contact for this group; its jid is the local group id,
		// passed on as aid.
		intent.putExtra("aid", EMManager.getInstance().getContact(toChatUsername).jid);
		intent.putExtra("hxid", toChatUsername); 
		startActivityForResult(intent,REQUEST_CODE_SILENCE); 
	} 
	
	protected boolean needEventBus() {
		return true;
	}

	@Subscribe public void onRecIntent(final Intent intent){
		String action = intent.getAction();
		// A switch on a null string throws, so every intent posted to the bus must carry an
		// action.
		switch (action) {
		case "logout":
			finish();
			break;
		case "action_kick_group":
			// The alert is shown on the topmost activity, and this screen closes only when the
			// user confirms it.
			FiccUtil.showPositiveAlert("你已经被管理员移除出\""+intent.getStringExtra("hxname")+"\"", ActManager.getInstance().getLast(), new ActionCallBack() {
				
				public void onSuccess(Object t, int type, String... args) {
					finish();
				}
				
				public void onFailed(VolleyError error) {
					
				}
			});
			break;
		case "apply_verify_success":
			// Tells the fragment that verification succeeded.
			callBack.onSuccess(null, VERIFY_SUCCESS);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; a cancelled member screen changes nothing.
		if (resultCode == RESULT_OK) {  
			switch (requestCode) {
			case REQUEST_CODE_SILENCE:
				// Quitting: leave the group in the SDK, then on the server, then tell listeners
				// and close. If the SDK exit throws, nothing of that happens: the screen stays and
				// says so.
				if(data.getBooleanExtra("quit", false)){
					try {
						EMGroupManager.getInstance().exitFromGroup(toChatUsername);
						// Server-side quit; its outcome is not reported back here.
						EMManager.quitGroup(toChatUsername, UserManager.getUserId(), null);
						FiccApp.getBus().post(new Intent("action_quit_group").putExtra("hxid", toChatUsername));
						finish();
					} catch (EaseMobException e) {
						FiccAlert.showToast(this, "退出失败，请稍后重试");
					}
					return;
				}
				// Otherwise the member screen returned a mute setting, which goes to the fragment
				// with REQUEST_CODE_SILENCE as the type; a missing extra counts as false.
				callBack.onSuccess(data.getBooleanExtra("silence", false),REQUEST_CODE_SILENCE,"");
				break;
			default:
				break;
			}

		}
	}
	
	protected void onNewIntent(Intent intent) {
		String username = intent.getStringExtra("hxid");
		// If the hxid matches, default handling applies. If it differs or is missing, this screen
		// closes and the activity is started again with the new intent, so its extras are read
		// afresh.
		if (toChatUsername.equals(username))
			super.onNewIntent(intent);
		else {
			finish();
			startActivity(intent);
		}

	}
	
	public void updateTitle(String nick){
		setTitle(nick);
	}

	protected void onPause() {
		super.onPause();
		// Stops any voice message that is still playing when the screen leaves the foreground.
		if (VoicePlayClickListener.currentPlayListener != null) {
			VoicePlayClickListener.currentPlayListener.release();
		}
	}

}
