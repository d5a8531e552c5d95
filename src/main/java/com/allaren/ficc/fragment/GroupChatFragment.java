/*
 * Group chat screen for the group whose id arrives as the "hxid" argument. Messages come from the
 * chat SDK's conversation and show through GroupMessageAdapter in a ChatListView. Outgoing text,
 * voice and image messages are added to that conversation and the adapter is refreshed; the
 * silence command is sent straight through the SDK. Group details decide three things: who may be
 * silenced, whether the repeating upload loop runs, and which guest banner shows. Fields set in
 * onCreate (group id, cached model, guest) are read later by setUpView, and the group-detail
 * callback uses the adapter built there. SDK events and adapter row actions come back into onEvent
 * and onSuccess.
 */
package com.allaren.ficc.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;
import com.allaren.ficc.R;
import com.allaren.ficc.act.OptionDialogAct;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.adapter.GroupMessageAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.dataloader.GroupContactLoader;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.CommonUtils;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.easemob.FiccHXSDKHelper;
import com.allaren.ficc.easemob.PasteEditText;
import com.allaren.ficc.easemob.VoicePlayClickListener;
import com.allaren.ficc.listener.OnUpdateTitleListener;
import com.allaren.ficc.manager.GroupContactManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.GroupContact;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.NetUtils;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.util.TDebug;
import com.allaren.ficc.util.UICallBack;
import com.allaren.ficc.view.ChatListView;
import com.allaren.ficc.view.FiccAlertDialog;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.UploadMsgController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 聊天页面
 * 
 */
public class GroupChatFragment extends BaseFragment implements EMEventListener, View.OnClickListener, ActionCallBack,
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Log tag for the connectivity messages written by NetReceiver.
	 */
	private static final String TAG = "GroupChatAct";

	private LinearLayout ll_press_to_speak;
	private Button btn_set_mode_keyboard;
	private Button btn_set_mode_voice;
	private RelativeLayout edittext_layout;
	private RelativeLayout recording_container;
	private TextView recording_hint;
	private ImageView mic_image;
	/**
	 * Nine recording-level frames; micImageHandler picks one by index 0 to 8.
	 */
	private Drawable[] micImages;
	
	LinearLayout ll_album,ll_camera;
	
	private ClipboardManager clipboardManager;
	/**
	 * Last silence flag received, raw and before the verification check, so VERIFY_SUCCESS can
	 * apply it again.
	 */
	private boolean currentStatus;
	
	/**
	 * Group details. owner_id and guest_id decide uploading and silencing. Null until it is found
	 * in the cache or getGroupDetail returns.
	 */
	private ActiveModel activeModel;
	/**
	 * Profile of the contact keyed "user" plus guest_id, taken from GroupContactManager or loaded
	 * by loadGuest.
	 */
	private GroupContact guest;
	
	LinearLayout ll_guest;
	TextView tv_guest_name,tv_silenct_status;
	WebImageView iv_guest_avatar;

	private Contact contact; // 聊天人
	private ChatListView listView;

	private PasteEditText mEditTextContent;
	private View btn_more;
	private View more;
	private View chat_root;
	private View buttonSend;
	private NetReceiver netReceiver;
	private InputMethodManager imm;
	/**
	 * Index into the conversation, set from a RE_SEND_MSG row action and read by resendMessage.
	 */
	private int resendPos; // 重发的消息位置
	private GroupMessageAdapter adapter;
	/**
	 * Target file handed to the camera in selectPicFromCamera and read back when
	 * REQUEST_CODE_CAMERA returns.
	 */
	private File cameraFile; // 照相机拍照得到的图片
	private VoiceRecorder voiceRecorder;
	private PowerManager.WakeLock wakeLock;
	private FiccSwipeRefreshLayout swiperefreshlayout;
	/**
	 * True while the finger is above the press-to-speak view; micImageHandler then shows the
	 * cancel icon instead of the level frames.
	 */
	private boolean finger_out; 		//语音取消
	/**
	 * Updated both by the layout listener that infers the keyboard and by the explicit show/hide
	 * calls in onClick and onSuccess.
	 */
	boolean imeShow;					//输入法状态
	
	private String toChatUsername;		// 与谁聊天
	private EMConversation conversation;
	/**
	 * Number of older messages asked for on each pull-to-refresh.
	 */
	private final int pagesize = 20;
	public String playMsgId;
	/**
	 * Set once a database load returns nothing; from then on onRefresh stops the spinner at once
	 * without loading.
	 */
	private boolean dbNull = false;
	
	/**
	 * screenHeight sets the keyboard-detection threshold; imeHeight starts from the "imeheight"
	 * preference, or 0 if none was stored.
	 */
	int screenHeight, imeHeight;

	public static GroupChatFragment newInstance(){
		return new GroupChatFragment();
	}

	/**
	 * Hands the notice "speaking is allowed only after real-name verification" to
	 * FiccUtil.checkLimit.
	 */
	private void checkVerify(){
		FiccUtil.checkLimit(mContext, "", "通过实名认证后方可发言");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater) {
		// The views must exist before setUpView, which attaches the adapter and may end the
		// activity if the chat login is missing.
		View root = inflateContent(inflater, R.layout.act_chat);
		initView(root);
		setUpView();
		if (conversation == null) {
			// not logged in to the chat server: the screen is closing
			return root;
		}
		// checkMsgCount runs after setUpView because its background task refreshes the adapter
		// created there.
		checkVerify();
		checkMsgCount();
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The group id is the conversation key, the receipt of every outgoing message and the
		// filter for incoming events, so the arguments must carry it.
		toChatUsername = getArguments().getString("hxid");
		
		contact = EMManager.getInstance().getContact(toChatUsername);
		
		// With a cached model, uploading and guest loading start now; otherwise they wait for
		// getGroupDetail below.
		activeModel = GroupContactManager.getInstance().getActive(toChatUsername);
		if(activeModel!=null){
			if(!TextUtils.isEmpty(activeModel.guest_id)){
				// The guest contact key is "user" followed by guest_id, so guest_id "42" looks up
				// "user42".
				guest =GroupContactManager.getInstance().getContact("user"+activeModel.guest_id);
				if(guest==null){
					loadGuest("user"+activeModel.guest_id);
				}
			}
			initUpload();
		}
		if(contact!=null){
			((OnUpdateTitleListener)getActivity()).updateTitle(contact.getNick());
		}
		
		
		//注册网络变化广播
		onRegisterReceiver();
		
		// Group details are fetched even when a cached model exists. The result replaces nothing
		// already cached, but its is_silence always updates the controls.
		EMManager.getGroupDetail(toChatUsername, new UICallBack(){

			@Override
			public void onSuccess(Object o) {
				ActiveModel model = (ActiveModel) o;

				if(activeModel==null){
					activeModel = model;
					initUpload();
					GroupContactManager.getInstance().saveActive(activeModel);
					guest =GroupContactManager.getInstance().getContact("user"+activeModel.guest_id);
					if(guest==null){
						loadGuest("user"+activeModel.guest_id);
					}
					// Lets the adapter know owner and guest once the model first becomes
					// available.
					adapter.updateActive(activeModel);
				}
				// After the model is known, so that silenceable() can tell who may be silenced.
				updateStatus(model.is_silence==1);
				// The title is retried from a fresh contact lookup when none was found in onCreate
				// or its nick is empty.
				if(contact==null||TextUtils.isEmpty(contact.nick)){
					contact = EMManager.getInstance().getContact(toChatUsername);
					((OnUpdateTitleListener)getActivity()).updateTitle(contact.getNick());
				}
			}
			@Override
			public void onFail(Exception e) {			
				
			}
		});
		
		// 注册消息事件监听
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { 
				EMNotifierEvent.Event.EventNewMessage, 
				EMNotifierEvent.Event.EventDeliveryAck,
				EMNotifierEvent.Event.EventReadAck,
				EMNotifierEvent.Event.EventNewCMDMessage
				});
	}

	UploadHandler uploadHandler ;
	UploadMsgController uploadMsgController;
	private static final int UPLOAD_MSG = 10001;
	/**
	 * Upload interval in milliseconds: 30 * 1000 = 30 seconds.
	 */
	private static final int UPLOAD_TIME = 30 * 1000;
	/**
	 * Drives the owner's periodic upload. Each UPLOAD_MSG calls upload and schedules the next one
	 * 30 seconds later, so it runs until onDestroy removes pending messages or the activity is
	 * gone or finishing. The activity is held only weakly.
	 */
	private class UploadHandler extends Handler {

		WeakReference<Activity> mActivity;
		public UploadHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Returning here without rescheduling ends the loop for good.
			if (mActivity.get() == null || mActivity.get().isFinishing()) {
				return;
			}
			switch (msg.what) {
			case UPLOAD_MSG:
				uploadMsgController.upload();
				uploadHandler.sendEmptyMessageDelayed(UPLOAD_MSG, UPLOAD_TIME);
				break;

			default:
				break;
			}
		}

	}
	
	/**
	 * Only the group owner uploads. The first upload goes out at once and later ones every 30
	 * seconds. The detail callback calls this only when no model was cached, so these two paths
	 * start the loop at most once.
	 */
	private void initUpload(){
		if(UserManager.getUserId().equals(activeModel.owner_id)){
			uploadHandler = new UploadHandler(getActivity());
			uploadMsgController = new UploadMsgController(toChatUsername , activeModel.id);
			uploadHandler.sendEmptyMessage(UPLOAD_MSG);
		}
	}
	
	/**
	 * On success the guest is read back from GroupContactManager by the id echoed as id[0], then
	 * the banner is filled. Failures leave the banner hidden.
	 */
	private void loadGuest(String id){
		new GroupContactLoader(new ActionCallBack() {

			@Override
			public void onSuccess(Object t, int type, String... id) {
				guest =GroupContactManager.getInstance().getContact(id[0]);
				updateGuestInfo();
			}

			@Override
			public void onFailed(VolleyError error) {
			}
		}).load(id);
	}
	
	/**
	 * Shows "name@unit" and hides the avatar when head is empty. It needs initView to have run,
	 * because it touches its views.
	 */
	private void updateGuestInfo(){
		ll_guest.setVisibility(View.VISIBLE);
		tv_guest_name.setText(guest.name+"@" +guest.unit);
		if(TextUtils.isEmpty(guest.head)){
			iv_guest_avatar.setVisibility(View.GONE);
		}else{
			iv_guest_avatar.setCycleImageUrl(guest.head);
		}
	}
	
	/**
	 * 初始化组件
	 */
	protected void initView(View root) {
		ll_press_to_speak = (LinearLayout) root.findViewById(R.id.ll_press_to_speak);
		btn_set_mode_keyboard = (Button) root.findViewById(R.id.btn_set_mode_keyboard);
		btn_set_mode_voice = (Button) root.findViewById(R.id.btn_set_mode_voice);
		edittext_layout = (RelativeLayout) root.findViewById(R.id.edittext_layout);
		recording_container = (RelativeLayout) root.findViewById(R.id.recording_container);
		recording_hint = (TextView) root.findViewById(R.id.recording_hint);
		mic_image = (ImageView) root.findViewById(R.id.mic_image);
		
		ll_album =  (LinearLayout) root.findViewById(R.id.ll_album);
		ll_camera = (LinearLayout) root.findViewById(R.id.ll_camera);
		
		tv_silenct_status = (TextView) root.findViewById(R.id.tv_silenct_status);
		tv_guest_name = (TextView) root.findViewById(R.id.tv_guest_name);
		iv_guest_avatar = (WebImageView) root.findViewById(R.id.iv_guest_avatar);
		ll_guest = (LinearLayout) root.findViewById(R.id.ll_guest);
		
		listView = (ChatListView) root.findViewById(R.id.list);
		mEditTextContent = (PasteEditText) root.findViewById(R.id.et_sendmessage);

		chat_root = root.findViewById(R.id.chat_root);

		
		buttonSend = root.findViewById(R.id.btn_send);
		btn_more = root.findViewById(R.id.btn_more);
		more = root.findViewById(R.id.more);
		
		btn_more.setOnClickListener(this);
		btn_set_mode_keyboard.setOnClickListener(this);
		btn_set_mode_voice.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		buttonSend.setOnClickListener(this);

		ll_camera.setOnClickListener(this);
		ll_album.setOnClickListener(this);
		
		swiperefreshlayout = (FiccSwipeRefreshLayout) root.findViewById(R.id.swiperefreshlayout);
		swiperefreshlayout.setOnRefreshListener(this);
		swiperefreshlayout.setPulltoRefreshable(false);
		
		imeHeight = SharedPreferencesUtil.instance().getIntExtra("imeheight", 0);
		screenHeight = FiccUtil.getWH(getActivity())[1];
		// Infers the keyboard from root resizes. A change of bottom larger than 30% of screen
		// height counts. With a screen height of 1920 the threshold is 576, so bottom going from
		// 1800 to 1000 (diff -800) means shown and the reverse means hidden.
		root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if(oldBottom>0&&bottom>0){
					int diff = bottom-oldBottom;

					if(Math.abs(diff)>screenHeight*.3){

						// Only the first measured height is written to preferences; later
						// differences just update the field.
						if(imeHeight==0){
							SharedPreferencesUtil.instance().putIntExtra("imeheight",Math.abs(diff));
						}
						if(imeHeight!=diff){
							imeHeight = Math.abs(diff);
						}
						if(diff<0){
							imeShow = true;
							// Hiding the more panel is posted so it happens after the current
							// layout pass rather than during it.
							mEditTextContent.post(new Runnable() {
								@Override
								public void run() {
									more.setVisibility(View.GONE);
								}
							});
						}else if(diff>0){
							imeShow = false;
						}
					}
				}
			}
		});

		micImages = new Drawable[] { 
				getResources().getDrawable(R.drawable.record_animate_01),
				getResources().getDrawable(R.drawable.record_animate_02),
				getResources().getDrawable(R.drawable.record_animate_03),
				getResources().getDrawable(R.drawable.record_animate_04),
				getResources().getDrawable(R.drawable.record_animate_05),
				getResources().getDrawable(R.drawable.record_animate_06),
				getResources().getDrawable(R.drawable.record_animate_07),
				getResources().getDrawable(R.drawable.record_animate_08),
				getResources().getDrawable(R.drawable.record_animate_09), };
		
		
		// The recorder reports sound levels to micImageHandler, which swaps the mic frames.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		ll_press_to_speak.setOnTouchListener(new PressToSpeakListen());

		// 监听文字框
		mEditTextContent.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Non-empty text shows Send in place of the more button. setModeKeyboard applies the
			// same rule when switching modes.
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s)) {
					buttonSend.setVisibility(View.VISIBLE);
					btn_more.setVisibility(View.GONE);
				} else {
					buttonSend.setVisibility(View.GONE);
					btn_more.setVisibility(View.VISIBLE);
				}
			}

		});
		
		
		// Tapping the message list closes both the more panel and the keyboard.
		listView.setListener(new ChatListView.OnListViewTouchListener() {
			
			@Override
			public void onTouched() {
				more.setVisibility(View.GONE);
				
				if(imeShow){
					imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
				}
				imeShow = false;
			}
		});
	}

	private void setUpView() {
		// Used by the copy result in onActivityResult.
		clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on while recording. It is released on ACTION_UP, on a failed start and
		// in onPause.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
		// ADJUST_RESIZE makes the root shrink when the keyboard opens, which is what the layout
		// listener in initView measures.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// 获取会话
		try{
			// If the SDK lookup throws, an empty conversation is created while still logged in to
			// the chat server. Otherwise the login check runs, the activity finishes and the setup
			// stops here with no conversation.
			conversation = EMChatManager.getInstance().getConversation(toChatUsername);	
		}catch (Exception e){
			if(UserManager.isHxLogin()){
				conversation = new EMConversation(toChatUsername);
			}else{
				UserManager.checkLogin();
				getActivity().finish();
				return;
			}
		}
		
		// Clears any notification for this group and zeroes its unread count, since the chat is
		// now open.
		FiccHXSDKHelper.getInstance().getNotifier().cancelNotificaton(toChatUsername);
		if(conversation.getMsgCount()>0){
			conversation.resetUnreadMsgCount();
		}
		
		// This fragment is passed as the ActionCallBack, so row actions such as resend, copy,
		// silence, reply and kick return through onSuccess.
		adapter = new GroupMessageAdapter( mContext, toChatUsername, getActivity(), this);
		if(activeModel!=null){
			adapter.updateActive(activeModel);
		}
		// 显示消息
		listView.setAdapter(adapter);
		if(guest!=null){
			updateGuestInfo();
		}
		// Starts scrolled to the newest message.
		int count = listView.getCount();
		if (count > 0) {
			listView.setSelection(count - 1);
		}

		// Returning false leaves every touch to the list itself.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and dialogs return other codes and are ignored.
		if (resultCode == Activity.RESULT_OK) {
		      
			switch (requestCode) {
			case ChatActivity.RESULT_CODE_COPY:
				// Position comes from OptionDialogAct, opened by the RESULT_CODE_COPY row action.
				// The body is cast to TextMessageBody, so only text rows fit here.
				EMMessage copyMsg = adapter.getItem(data.getIntExtra("position", -1));
				clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ((TextMessageBody) copyMsg.getBody()).getMessage()));
				FiccAlert.showToast(mContext,"已复制到剪切板");
				break;
			case ChatActivity.RESULT_CODE_DELETE:
				EMMessage deleteMsg = adapter.getItem(data.getIntExtra("position", -1));
				conversation.removeMessage(deleteMsg.getMsgId());
				adapter.refresh();
				// Selects the row just above the deleted one; if position is absent the default is
				// the count, so count - 1 is the last row.
				listView.setSelection(data.getIntExtra("position", adapter.getCount()) - 1);
				break;
			case ChatActivity.REQUEST_CODE_LOCAL:
				// TakePicAct hands the chosen image back under "img".
				Uri uri = data.getParcelableExtra("img");
				if (uri != null) {
					sendPicByUri(uri);
				}
				break;
			case ChatActivity.REQUEST_CODE_CAMERA:
				// The camera wrote into cameraFile through EXTRA_OUTPUT; nothing is sent if that
				// file was not created.
				if (cameraFile != null && cameraFile.exists())
					sendPicture(cameraFile.getAbsolutePath());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Voice mode hides the text box and more panel and shows the hold-to-talk bar.
			case R.id.btn_set_mode_voice:
				edittext_layout.setVisibility(View.GONE);
				more.setVisibility(View.GONE);
				btn_set_mode_voice.setVisibility(View.GONE);
				btn_set_mode_keyboard.setVisibility(View.VISIBLE);
				buttonSend.setVisibility(View.GONE);
				btn_more.setVisibility(View.VISIBLE);
				ll_press_to_speak.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_set_mode_keyboard:
				setModeKeyboard();
				break;
			case R.id.btn_more:
				// Three cases. Panel shown with keyboard up: hide the keyboard and keep the panel.
				// Panel shown without keyboard: bring up the keyboard and hide the panel. Panel
				// hidden: show it and hide the keyboard.
				if (more.getVisibility() == View.VISIBLE) {
					if(imeShow){
						imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
						more.setVisibility(View.VISIBLE);
						imeShow = false;
					}else{
						imm.showSoftInput(mEditTextContent, InputMethodManager.SHOW_FORCED);
						more.setVisibility(View.GONE);
						 imeShow = true;
					}
				} else {
					more.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
				}
				break;
			case R.id.btn_send:
				// sendText ignores empty text, so an empty box sends nothing.
				sendText(mEditTextContent.getText().toString());
				break;
			case R.id.ll_album:
				selectPicFromLocal();
				break;
			case R.id.ll_camera:
				selectPicFromCamera();
				break;
			default:
				break;
		}
	}

	/**
	 * 切换到键盘输入模式
	 */
	private void setModeKeyboard() {
		// Restores the text box and picks Send or more from the current text, matching the
		// TextWatcher rule.
		edittext_layout.setVisibility(View.VISIBLE);
		more.setVisibility(View.GONE);
		btn_set_mode_keyboard.setVisibility(View.GONE);
		btn_set_mode_voice.setVisibility(View.VISIBLE);
		mEditTextContent.requestFocus();
		ll_press_to_speak.setVisibility(View.GONE);
		if (TextUtils.isEmpty(mEditTextContent.getText())) {
			btn_more.setVisibility(View.VISIBLE);
			buttonSend.setVisibility(View.GONE);
		} else {
			btn_more.setVisibility(View.GONE);
			buttonSend.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * False when no model is loaded and for the owner or guest; only other members can be
	 * silenced.
	 */
	private boolean silenceable(){
		 return activeModel!=null&&!activeModel.guest_id.equals(UserManager.getUserId())&&!activeModel.owner_id.equals(UserManager.getUserId());
	}
	
	/**
	 * For silenceable users, not being verified counts as silenced too. With is_silence 0 and
	 * isVerify false, silence becomes true, so the inputs are disabled and the notice shown. For
	 * owner and guest the controls are left untouched.
	 */
	private void updateStatus(boolean silence){
		currentStatus = silence;
		if(silenceable()){
			silence = silence | !UserManager.isVerify();
			buttonSend.setEnabled(!silence);
			btn_more.setEnabled(!silence);
			btn_set_mode_voice.setEnabled(!silence);
			btn_set_mode_keyboard.setEnabled(!silence);
			ll_press_to_speak.setEnabled(!silence);
			mEditTextContent.setEnabled(!silence);
			tv_silenct_status.setVisibility(silence?View.VISIBLE:View.GONE);
		}
	}
	
	@Override
	public void onSuccess(Object t, int type, final String... id) {
		switch (type) {
		case ChatActivity.RE_SEND_MSG:
			 // The resend position arrives as a value whose string form is an integer.
			 resendPos = Integer.parseInt(t.toString());
			 resendMessage();
			 break;
		 case ChatActivity.RESULT_CODE_COPY:
			 int position = (Integer) t;
			 startActivityForResult(new Intent(mContext,OptionDialogAct.class).putExtra("position", position), ChatActivity.RESULT_CODE_COPY);
			 break;
		 case ChatActivity.REQUEST_CODE_SILENCE:
			 // The flag decides whether the group is silenced or unsilenced in the command sent to
			 // members.
			 sendSilenceMsg((Boolean) t);
			 break;
		 case ChatActivity.UPDATE_GROUP_USER:	
			 adapter.notifyDataSetChanged();
			 break;
		 case ChatActivity.RESPONSE_TO:	
			 // Opens the keyboard if it is not already up, fills the box with "@" plus id[0], puts
			 // the cursor at the end and switches to keyboard mode.
			 if(!imeShow){
				 imm.toggleSoftInputFromWindow(mEditTextContent.getWindowToken(), 0, 0); 
 			 }
			 mEditTextContent.setText("@" +id[0]);
			 mEditTextContent.setSelection(mEditTextContent.getText().toString().length());
			 imeShow = true;
			 setModeKeyboard();
			 break;
		 case ChatActivity.KICK_OUT:				//踢人
			 // id[0] is the member's id used for removal and id[1] the name shown in the
			 // confirmation. On confirm both removal calls run on a new thread, off the UI thread;
			 // an EaseMobException is only printed.
			 FiccAlertDialog kickDialog = new FiccAlertDialog.Builder(mContext).setMessage("确认将用户\""+id[1]+"\"踢出群聊？")
					 							.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						 	@Override
						 	public void onClick(DialogInterface dialog, int which) {
						 		new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											EMGroupManager.getInstance().removeUserFromGroup(toChatUsername, id[0]);
											EMManager.quitGroup(toChatUsername, id[0], null);
										} catch (EaseMobException e) {
											e.printStackTrace();
										}
									}
								}).start();
						 	}
						}).setNegativeButton("取消", null).create();
			 kickDialog.show();
			 break;
		case ChatActivity.VERIFY_SUCCESS:			
			 // Verification may have changed isVerify, so the stored flag is applied again.
			 updateStatus(currentStatus);
			 break;
		 default:
			 break;
		 }
	}

	@Override
	public void onFailed(VolleyError error) {
	}

	
	/**
	 * The duration string is parsed to an int. Any exception, including a parse failure, is
	 * swallowed and nothing is shown. Like the other send helpers, it only adds the message to the
	 * conversation and refreshes the list; it makes no direct SDK send call.
	 */
	private void sendVoice(String filePath, String fileName, String length, boolean isResend) {
		if (new File(filePath).exists()) {
			try {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
				message.setChatType(EMMessage.ChatType.GroupChat);
				message.setReceipt(toChatUsername);
				message.setAttribute("nick", UserManager.getUserInfo().name);
				int len = Integer.parseInt(length);
				VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
				message.addBody(body);
				conversation.addMessage(message);
				adapter.refresh();
				listView.setSelection(listView.getCount() - 1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 照相获取图片
	 */
	public void selectPicFromCamera() {
		// The photo file is written to external storage, so without an SD card the capture is
		// refused.
		if (!CommonUtils.isExitsSdcard()) {
			Toast.makeText(mContext, "SD卡不存在，不能拍照", Toast.LENGTH_LONG).show();
			return;
		}

		// Named by current time in milliseconds under the SDK image path; mkdirs makes sure the
		// folder exists.
		cameraFile = new File(PathUtil.getInstance().getImagePath(), ""+System.currentTimeMillis() + ".jpg");
		cameraFile.getParentFile().mkdirs();
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
				ChatActivity.REQUEST_CODE_CAMERA);
	}

	/**
	 * 选择图片
	 */
	public void selectPicFromLocal() {
		// Opens the in-app picker in send mode; the result arrives as REQUEST_CODE_LOCAL.
		startActivityForResult(new Intent(mContext, TakePicAct.class).putExtra("sendmode", true), ChatActivity.REQUEST_CODE_LOCAL);
	}

	/**
	 * 接收文字消息
	 */
	private void receiveText(String content ) {
			// Builds a text message as if sent by the group to the current user and imports it
			// into the SDK store with the flag true.
			EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			TextMessageBody txtBody = new TextMessageBody(content);
			message.addBody(txtBody);
			//对方的username 即环信id
			message.setFrom(toChatUsername);
			//接收人的username
			message.setReceipt( UserManager.getUserInfo().huanxin_id);
			//直接调用接收消息的方法，导入到sdk 而不用广播的方式执行接收消息逻辑
			EMChatManager.getInstance().importMessage(message, true);
	}
	
	/**
	 * 发送文字消息
	 * 
	 * @param content
	 *            文字内容
	 */
	private void sendText(String content ) {
			// Empty content is skipped. Clearing the box afterwards triggers the TextWatcher,
			// which brings back the more button.
			if (content.length() > 0) {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
				message.setChatType(EMMessage.ChatType.GroupChat);
				// 设置消息body
				TextMessageBody txtBody = new TextMessageBody(content);
				message.addBody(txtBody);
				// 设置要发给谁
				message.setReceipt(toChatUsername);
				message.setAttribute("nick",  UserManager.getUserInfo().name);
				
				// 把messgage加到conversation中
				conversation.addMessage(message);				
				adapter.refresh();
				listView.setSelection(listView.getCount() - 1);
				mEditTextContent.setText("");
			}
	}

	/**
	 * 发送消息
	 * @param message
	 */
	private void sendMessage(EMMessage message){
		// Fills nick, group chat type and receipt on an already built message, then adds it and
		// scrolls to the end.
		message.setAttribute("nick", UserManager.getUserInfo().name);
		message.setChatType(EMMessage.ChatType.GroupChat);
		message.setReceipt(toChatUsername);
		conversation.addMessage(message);
		adapter.refresh();
		listView.setSelection(listView.getCount() - 1);	
	}
	
	private void sendSilenceMsg(boolean silence){
		// Sends a command message of type 1004 carrying a "silence" boolean. It goes straight
		// through the SDK and is never added to the conversation, so no row appears. onEvent on
		// each member applies it. Send failures are swallowed.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
		message.setChatType(EMMessage.ChatType.GroupChat);
		
		CmdMessageBody body=new CmdMessageBody("");
		//设置消息body
		message.addBody(body);

		//设置要发给谁,用户username或者群聊groupid
		message.setReceipt(toChatUsername);
		message.setAttribute("type", 1004);
		message.setAttribute("silence", silence);
		try {
			EMChatManager.getInstance().sendMessage(message);
		} catch (EaseMobException e) {
		}
	}
	
	/**
	 * 发送图片
	 * 
	 * @param filePath
	 */
	private void sendPicture(String filePath) {
		// Width and height attributes come from getPictureWH; both are 0 when the file cannot be
		// read.
		more.setVisibility(View.GONE);
		
		String to = toChatUsername;
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		int[] wh = getPictureWH(filePath);
		message.setReceipt(to);
		ImageMessageBody body = new ImageMessageBody(new File(filePath));

		message.setChatType(EMMessage.ChatType.GroupChat);
		message.addBody(body);
		message.setAttribute("nick", UserManager.getUserInfo().name);
		message.setAttribute("img_width", wh[0]);
		message.setAttribute("img_height", wh[1]);
		conversation.addMessage(message);
		listView.setAdapter(adapter);
		adapter.refresh();
		listView.setSelection(listView.getCount() - 1);
	}

	/**
	 * 根据图库图片uri发送图片
	 * 
	 * @param selectedImage
	 */
	private void sendPicByUri(Uri selectedImage) {
		// A content Uri is resolved to a file path through its DATA column. When the query returns
		// no cursor, the Uri path itself is used as a file path. A null path or the literal string
		// "null" is reported as missing.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		
		if (cursor != null) {
			 cursor.moveToFirst();
			 int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			 String picturePath = cursor.getString(columnIndex);
			 cursor.close();
			 if (picturePath == null || picturePath.equals("null")) {
					FiccAlert.showToast(mContext, "找不到图片");
				 return;
			 }
			 sendPicture(picturePath);
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				FiccAlert.showToast(mContext, "找不到图片");
				return;

			}
			sendPicture(file.getAbsolutePath());
		}
		
	}

	/**
	 * inJustDecodeBounds fills only outWidth and outHeight without decoding pixels. Any failure
	 * leaves {0, 0}.
	 */
	private int[] getPictureWH(String filepath){
		BitmapFactory.Options newOpts;
		File file = new File(filepath);
		int[] wh = new int[2];
		try {
			newOpts = new BitmapFactory.Options();
			// 只读边不读内容
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(file), null, newOpts);
			wh[0] = newOpts.outWidth;
			wh[1] = newOpts.outHeight;
		} catch (Exception e) {
			
		}
		return wh;
	}
	
	/**
	 * 重发消息
	 */
	private void resendMessage() {
			// Resets the message at resendPos to CREATE, refreshes so the adapter handles it
			// again, and scrolls to it.
			EMMessage msg = null;
			msg = conversation.getMessage(resendPos);
			msg.status = EMMessage.Status.CREATE;
			adapter.refresh();
			listView.setSelection(resendPos);
	}

	/**
	 * 处理新消息、命令消息及回执事件
	 * 
	 */
	@Override
	public void onEvent(final EMNotifierEvent event) {
		// All handling is posted to the UI thread because every case updates views or the adapter.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				switch (event.getEvent()) {
				case EventNewMessage: // 普通消息
				{
					EMMessage message = (EMMessage) event.getData();

					// 不是当前聊天的消息不处理
					String username = message.getTo();
					// Messages addressed to other groups are ignored here.
					if (!username.equals(toChatUsername))
						return;

					// 通知adapter有消息变动，adapter会根据加入的这条message显示消息和调用sdk的相关方法
					adapter.refresh();
					listView.setSelection(listView.getCount() - 1);
					if (conversation != null) {
						// 把此会话的未读数置为0
						conversation.resetUnreadMsgCount();
					}
				}
					break;
				case EventNewCMDMessage: {
					EMMessage message = (EMMessage) event.getData();
					
					if (message.getTo().equals(toChatUsername)) {
						try {
							// Only type 1004, the silence command, is handled. A missing attribute
							// throws EaseMobException and the event is dropped.
							int type = message.getIntAttribute("type");
							switch(type){
								case 1004:
									updateStatus(message.getBooleanAttribute("silence"));
									break;
							}
						} catch (EaseMobException e) {
						}
					}
				}
					break;
				case EventDeliveryAck: {
					EMMessage message = (EMMessage) event.getData();
					String msgid = message.getMsgId();
					String from = message.getFrom();
					// The conversation is looked up by the ack's sender, not by this group's id.
					EMConversation conversation = EMChatManager.getInstance().getConversation(from);
					if (conversation != null) {
						// 把message设为已送达
						EMMessage msg = conversation.getMessage(msgid);
						if (msg != null) {
							msg.isDelivered = true;

						}
					}
					adapter.notifyDataSetChanged();
				}
					break;
				case EventReadAck: {
					EMMessage message = (EMMessage) event.getData();
					String msgid = message.getMsgId();
					String from = message.getFrom();
					EMConversation conversation = EMChatManager.getInstance().getConversation(from);
					if (conversation != null) {
						// 把message设为已读
						EMMessage msg = conversation.getMessage(msgid);
						if (msg != null) {
							msg.isAcked = true;
						}
					}
					// Unlike the delivery case, the read case refreshes the adapter rather than
					// only notifying it.
					adapter.refresh();
				}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Hold-to-talk flow: DOWN starts recording, MOVE tracks whether the finger is in the cancel
	 * zone, UP sends or discards, and any other action such as cancel discards.
	 */
	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Any voice playback is released and further playback is blocked while recording.
				// ACTION_UP, a cancelled gesture or a failed start sets playable back to true.
				if (VoicePlayClickListener.currentPlayListener != null) {
					VoicePlayClickListener.currentPlayListener.release();
				}
				VoicePlayClickListener.playable = false;
				if (!CommonUtils.isExitsSdcard()) {
					Toast.makeText(mContext, "发送语音需要sdcard支持！", Toast.LENGTH_SHORT).show();
					// no recording, so no ACTION_UP comes to allow playback again
					VoicePlayClickListener.playable = true;
					return false;
				}

				try {
					v.setPressed(true);
					wakeLock.acquire();
					if (VoicePlayClickListener.isPlaying){
						VoicePlayClickListener.currentPlayListener.stopPlayVoice();
					}
						
					recording_container.setVisibility(View.VISIBLE);
					recording_hint.setText(getString(R.string.move_up_to_cancel));
					recording_hint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, toChatUsername, mContext);
				} catch (Exception e) {
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recording_container.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext, R.string.recoding_fail, Toast.LENGTH_SHORT).show();
					VoicePlayClickListener.playable = true;
					return false;
				}

				return true;
			case MotionEvent.ACTION_MOVE: {
				// A negative y means the finger has moved above the top edge of the view, which is
				// the cancel zone.
				if (event.getY() < 0) {
					finger_out = true;
					recording_hint.setText(getString(R.string.release_to_cancel));
					mic_image.setImageResource(R.drawable.ic_record_cancel);
					recording_hint.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					finger_out = false;
					recording_hint.setText(getString(R.string.move_up_to_cancel));
					recording_hint.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
				finger_out = false;
				VoicePlayClickListener.playable = true;
				v.setPressed(false);
				recording_container.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld())
					wakeLock.release();
				// The same above-the-view test decides at release whether the recording is thrown
				// away.
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();

				} else {
					// stop recording and send voice file
					try {
						int length = voiceRecorder.stopRecoding();
						// A positive length is sent as the voice duration. -1011 is shown as a
						// missing record permission, and any other value as too short.
						if (length > 0) {
							sendVoice(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(toChatUsername), Integer.toString(length),
									false);
						} else if (length == -1011) {
							Toast.makeText(mContext, "无录音权限", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, "录音时间太短", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(mContext, "发送失败，请检测服务器是否连接", Toast.LENGTH_SHORT).show();
					}

				}
				return true;
			default:
				// Other actions, such as a cancelled gesture, hide the overlay, discard the take
				// and allow playback again.
				recording_container.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();
				VoicePlayClickListener.playable = true;
				return false;
			}
		}
	}
	
	/**
	 * Maps msg.what to a frame with (what + 1) / 15 * 8, clamped to 0..8. what = 6 gives 7/15*8 =
	 * 3.73, so frame 3; what = 14 gives 8; what = 20 gives 11.2, clamped to 8.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if(finger_out){
				mic_image.setImageResource(R.drawable.ic_record_cancel);
			}else{
				 // 切换msg切换图片
				int index = (int) ((msg.what + 1) / 15.0f * 8);
				if (index > 8) {
					index = 8;
				} else if (index < 0) {
					index = 0;
				}

				mic_image.setImageDrawable(micImages[index]);
			}

		}
	};
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the chatting target that onResume sets to this group, and stops SDK events and
		// connectivity broadcasts.
		FiccHXSDKHelper.getInstance().getNotifier().setToChattingUname(null);
		EMChatManager.getInstance().unregisterEventListener(this);
		getActivity().unregisterReceiver(netReceiver);
		imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
		// Stops the owner's upload loop; the handler only exists when initUpload ran for the
		// owner.
		if(uploadHandler != null)
			uploadHandler.removeMessages(UPLOAD_MSG);
	}

	@Override
	public void onResume() {
		super.onResume();
		FiccHXSDKHelper.getInstance().getNotifier().setToChattingUname(toChatUsername);
		if (adapter != null) {
			adapter.refresh();
		}
		EMChatManager.getInstance().activityResumed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the wake lock if the screen went away while a recording was still held.
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	/**
	 * 加入到黑名单
	 * 
	 * @param username
	 */
	private void addUserToBlacklist(String username) {
		try {
			// Failure is reported by toast only.
			EMContactManager.getInstance().addUserToBlackList(username, false);
			Toast.makeText(mContext, "移入黑名单成功", Toast.LENGTH_LONG).show();
		} catch (EaseMobException e) {
			Toast.makeText(mContext,"移入黑名单失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 下拉加载更早的消息
	 */
	@Override
	public void onRefresh() {
		// Once a load has come back empty, the spinner is stopped at once without another load.
		if (dbNull) {
			swiperefreshlayout.setRefreshing(false);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// The database read runs on a new thread, and the list update is posted back to
				// the UI thread.
				final int affectCount = loadFromDb();
				dbNull = affectCount == 0;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (affectCount != 0) {
							adapter.refresh();
							// Older messages are added above the old ones, so row affectCount - 1
							// is the last new one, just above the old first row. Loading 20
							// selects row 19.
							listView.setSelection(affectCount - 1);
						}
						swiperefreshlayout.setRefreshing(false);
					}
				});
			}
		}.start();
	}

	/**
	 * 从db读取更多
	 */
	private int loadFromDb() {
		// Takes the oldest message shown as the anchor and asks for up to pagesize messages older
		// than it. An empty id or a failed load counts as 0.
		String lastMsgId = getLastMessageID();
		if (TextUtils.isEmpty(lastMsgId))
			return 0;
		List<EMMessage> messages = null;
		try {
			messages = conversation.loadMoreMsgFromDB(lastMsgId, pagesize);
		} catch (Exception e1) {
			return 0;
		}
		return messages.size();
	}

	/**
	 * 获取第一条消息的时间
	 * 
	 * @return
	 */
	private long getLastMessageTime() {
		// In seconds: now when the list is empty, the first row's time otherwise, and -1 if
		// reading fails.
		long last_time;
		try {
			if (adapter == null || adapter.getCount() == 0) {
				last_time = System.currentTimeMillis() / 1000;
			} else {
				last_time = adapter.getItem(0).getMsgTime() / 1000;
			}
		} catch (Exception e) {
			last_time = -1;
			e.printStackTrace();
		}
		return last_time;
	}

	/**
	 * 获取第一条消息的id
	 * 
	 * @return
	 */
	private String getLastMessageID() {
		// Row 0 is the oldest message shown. Returns "" for an empty list and null on error; both
		// make loadFromDb return 0.
		String last_id;
		try {
			if (adapter == null || adapter.getCount() == 0) {
				last_id = "";
			} else {
				last_id = adapter.getItem(0).getMsgId();
			}
		} catch (Exception e) {
			last_id = null;
			e.printStackTrace();
		}
		return last_id;
	}

	/**
	 * Text is sent again through sendText. An image uses its local file, or the thumbnail path
	 * when the full image is gone. Other types and images without a local path are ignored.
	 */
	protected void forwardMessage(String forward_msg_id) {

		EMMessage forward_msg = EMChatManager.getInstance().getMessage(forward_msg_id);
		EMMessage.Type type = forward_msg.getType();
		switch (type) {
		case TXT:
			// 获取消息内容，发送消息
			String content = ((TextMessageBody) forward_msg.getBody()).getMessage();
			sendText(content);
			break;
		case IMAGE:
			// 发送图片
			String filePath = ((ImageMessageBody) forward_msg.getBody()).getLocalUrl();
			if (filePath != null) {
				File file = new File(filePath);
				if (!file.exists()) {
					// 不存在大图发送缩略图
					filePath = CommonUtils.getThumbnailImagePath(filePath);
				}
				sendPicture(filePath);
			}
			break;
		default:
			break;
		}

	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	
	/**
	 * Listens for connectivity changes; the receiver is unregistered in onDestroy.
	 */
	private void onRegisterReceiver() {
		// 注册网络变化广播
		netReceiver = new NetReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(netReceiver, intentFilter);
	}

	public class NetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 获取当前活动网络
				int result = NetUtils.getNetType(context);
				switch (result) {
				case -1:
					TDebug.e(TAG, "手机网络状态发生变化  联网－－无网");
					adapter.notifyDataSetChanged();
					break;
				case 0:
				case 1:
				case 2:
					TDebug.e(TAG, "手机网络状态发生变化  无网－－联网");
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}

			}
		}
	}

	
	/**
	 * 检验聊天的完整性，在有时候通过不kill APP或者网络故障情况下，聊天记录可能没添加到本地，这时候需要更新
	 */
	private void checkMsgCount(){
		// Uses the conversation fetched fresh from the SDK rather than the field.
		final EMConversation conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		// When the SDK's total count is above the number of messages loaded in memory, the missing
		// older ones are pulled in. For example, a total of 50 with 20 loaded asks for 30 more,
		// older than the oldest one loaded. This runs in the background and refreshes the list only
		// if something was loaded.
		if(conversation.getAllMsgCount()>conversation.getMsgCount()){
			new AsyncTask<Void, Void, Boolean> (){
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;
					// At least one loaded message is needed as the anchor for loading older ones.
					if(conversation.getMsgCount()>0){
						List<EMMessage> list = conversation.loadMoreMsgFromDB(conversation.getAllMessages().get(0).getMsgId(),  conversation.getAllMsgCount() - conversation.getMsgCount());
						result = list.size() > 0;
					}
					return result;
				}
				@Override
				protected void onPostExecute(Boolean aBoolean) {
					if(aBoolean){
						adapter.refresh();
					}
				}
			}.execute();
		}
	}
	
}
