/*
 * A one-to-one chat screen built on the Easemob chat SDK. It sends text, voice and image messages
 * and shows the conversation history. A top bar holds follow, business-card exchange and call
 * buttons, and their results come back through ActionCallBack.onSuccess. onCreate reads the
 * "require", "hxid" and "id" arguments and registers a connectivity receiver and an SDK event
 * listener. onCreateView then runs initView and setUpView to get the conversation and attach the
 * MessageAdapter, and it requests the peer's profile to fill the top bar. Outgoing messages are
 * added to the shared conversation and the adapter is refreshed; incoming SDK events are moved to
 * the UI thread and update the same conversation, model and contact objects.
 */
package com.allaren.ficc.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.OptionDialogAct;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.CommonUtils;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.easemob.FiccHXSDKHelper;
import com.allaren.ficc.easemob.PasteEditText;
import com.allaren.ficc.easemob.VoicePlayClickListener;
import com.allaren.ficc.easemob.adapter.MessageAdapter;
import com.allaren.ficc.listener.OnUpdateTitleListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.model.UserDetailModel;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.model.resp.PersonActionResp;
import com.allaren.ficc.model.resp.UserDetailResp;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.NetUtils;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.util.TDebug;
import com.allaren.ficc.util.UICallBack;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.ChatListView;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.viewcontroller.ActionButtonController;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Fragment that is both the SDK event listener and the ActionCallBack for its adapter and action
 * buttons, so every follow, card, call and message-row action ends up in onSuccess.
 */
public class SingleChatFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, EMEventListener, ActionCallBack {

    /**
     * Number of older messages that loadFromDb asks the database for on each pull-to-refresh.
     */
    private final int pagesize = 20;
    private View more;
    /**
     * Set by selectPicFromCamera before the camera starts, and read again in onActivityResult once
     * the camera returns, to find the photo that was written.
     */
    private File cameraFile;
    private ImageView mic_image;
    /**
     * Nine recording-level frames; micImageHandler picks one by index 0 to 8.
     */
    private Drawable[] micImages;
    private InputMethodManager imm;
    private FiccSwipeRefreshLayout swiperefreshlayout;
    private PasteEditText mEditTextContent;
    private EMConversation conversation;//当前的会话对象
    private RelativeLayout edittext_layout;
    private ClipboardManager clipboardManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, both through the host activity.
     */
    private NetReceiver netReceiver;
    private VoiceRecorder voiceRecorder;
    private ActionButton ab_follow, ab_switch, ab_call;
    /**
     * 与哪个用户进行聊天
     */
    private String toChatUsername;
    private String toChatUsernameShow;
    private String mMyEasemobUserName;
    public String playMsgId;
    /**
     * True while the finger has moved above the press-to-speak area during a recording; the
     * handler then shows the cancel icon instead of a level frame.
     */
    private boolean finger_out;
    /**
     * Starts as the cached contact for the peer's chat id, is replaced once the user status
     * request succeeds, and is then changed in place by the event and action callbacks.
     */
    private Contact contact;
    private String userId;
    /**
     * Stays null until getUserStatus succeeds; the top bar and most onSuccess branches read it.
     */
    private UserDetailModel model;
    /**
     * Id of the local, never-sent request card message. It is cleared to "" once that card is sent
     * or cancelled, so that onDestroy only removes a card that is still pending.
     */
    private String requireMsgId;
    private View btn_more, buttonSend;
    /**
     * resendPos comes from a RE_SEND_MSG callback; imeHeight is the last measured keyboard height
     * in pixels; screenHeight is used for the 30% keyboard threshold.
     */
    private int resendPos, imeHeight, screenHeight;
    private LinearLayout ll_album, ll_camera, ll_top;
    /**
     * Request passed in the "require" argument; when present it is shown as a card at the end of
     * the chat.
     */
    private RequireListModel requireListModel;
    /**
     * Screen-dim wake lock held only while a voice recording is in progress; it is released on
     * finger up, on a failed start and in onPause.
     */
    private PowerManager.WakeLock wakeLock;
    private View chat_root;
    /**
     * Tracks whether the soft keyboard is shown. It is set by the layout listener and by btn_more,
     * and cleared when the list is touched.
     */
    boolean imeShow;
    private LinearLayout ll_press_to_speak;
    private TextView recording_hint;
    private Button btn_set_mode_voice, btn_set_mode_keyboard;
    private RelativeLayout recording_container;
    private String uid;
    private ChatListView listView;
    private MessageAdapter adapter;
    /**
     * Receives level messages from VoiceRecorder, whose what value drives the microphone
     * animation.
     */
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 切换msg切换图片
            if (finger_out) {
                mic_image.setImageResource(R.drawable.ic_record_cancel);
            } else {
                // Scales what+1 over 15 onto the 0..8 frame range and truncates. For example, what
                // 6 gives 7/15*8 = 3.73, which becomes frame 3; what 14 gives exactly 8; what 20
                // gives 11.2, which is clamped to 8.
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

    /**
     * Callers must attach arguments with "require", "hxid" and "id" keys, because onCreate reads
     * them from getArguments().
     */
    public static SingleChatFragment newInstance() {
        return new SingleChatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        onRegisterReceiver();
        requireListModel = (RequireListModel) getArguments().getSerializable("require");
        toChatUsername = getArguments().getString("hxid");
        uid = getArguments().getString("id");
        contact = EMManager.getInstance().getContact(toChatUsername);
        if (contact != null)
            ((OnUpdateTitleListener) getActivity()).updateTitle(contact.getNick());
        // These four events arrive in onEvent; the listener is removed again in onDestroy.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{
                        EMNotifierEvent.Event.EventNewMessage,
                        EMNotifierEvent.Event.EventDeliveryAck,
                        EMNotifierEvent.Event.EventReadAck,
                        EMNotifierEvent.Event.EventNewCMDMessage
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        View root = inflateContent(inflater, R.layout.act_chat);
        initView(root);
        setUpView();
        if (conversation == null) {
            // not logged in to the chat server: the screen is closing
            return root;
        }
        // On success, the first result becomes model, the top bar is built and made visible, and
        // the title is updated. On failure nothing happens, so the top bar is never set up for
        // this screen.
        EMManager.getUserStatus(uid, new UICallBack() {
            @Override
            public void onSuccess(Object obj) {
                UserDetailResp resp = (UserDetailResp) obj;
                if (resp.result != null && resp.result.size() > 0) {
                    model = resp.result.get(0);
                    setUpTop();
                    ((OnUpdateTitleListener) getActivity()).updateTitle(model.name);
                    // The contact is rebuilt from the fresh profile, and its follow, card and
                    // company fields are copied over before the adapter is given it.
                    contact = EMManager.getInstance().createNewContact(uid, model.headimg, toChatUsername, model.name, model.mobile1, false);
                    contact.followstate = model.followstatus;
                    contact.ufollowstatus = model.ufollowstatus;
                    contact.cardstatus = model.cardstatus;
                    contact.unit = model.company_short;
                    adapter.update(contact);
                }
            }

            @Override
            public void onFail(Exception e) {
            }
        });
        // Loads older stored messages in the background when the database holds more than the
        // conversation currently has in memory.
        checkMsgCount();
        return root;
    }

    /**
     * Binds the layout's views, routes clicks to onClick, and installs the keyboard, recording,
     * text and list-touch listeners.
     */
    protected void initView(View root) {
        // 录音相关
        ll_press_to_speak = (LinearLayout) root.findViewById(R.id.ll_press_to_speak);
        btn_set_mode_keyboard = (Button) root.findViewById(R.id.btn_set_mode_keyboard);
        btn_set_mode_voice = (Button) root.findViewById(R.id.btn_set_mode_voice);
        edittext_layout = (RelativeLayout) root.findViewById(R.id.edittext_layout);
        recording_container = (RelativeLayout) root.findViewById(R.id.recording_container);
        recording_hint = (TextView) root.findViewById(R.id.recording_hint);
        mic_image = (ImageView) root.findViewById(R.id.mic_image);
        ll_album = (LinearLayout) root.findViewById(R.id.ll_album);
        ll_camera = (LinearLayout) root.findViewById(R.id.ll_camera);
        listView = (ChatListView) root.findViewById(R.id.list);
        mEditTextContent = (PasteEditText) root.findViewById(R.id.et_sendmessage);
        chat_root = root.findViewById(R.id.chat_root);
        buttonSend = root.findViewById(R.id.btn_send);
        btn_more = root.findViewById(R.id.btn_more);
        more = root.findViewById(R.id.more);
        swiperefreshlayout = (FiccSwipeRefreshLayout) root.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        swiperefreshlayout.setPulltoRefreshable(false);
        ll_top = (LinearLayout) root.findViewById(R.id.ll_top);
        ab_follow = (ActionButton) root.findViewById(R.id.ab_follow);
        ab_switch = (ActionButton) root.findViewById(R.id.ab_switch);
        ab_call = (ActionButton) root.findViewById(R.id.ab_call);
        ll_press_to_speak.setOnClickListener(this);
        btn_set_mode_keyboard.setOnClickListener(this);
        btn_set_mode_voice.setOnClickListener(this);
        btn_more.setOnClickListener(this);
        buttonSend.setOnClickListener(this);
        ll_camera.setOnClickListener(this);
        ll_album.setOnClickListener(this);

        // Last stored keyboard height, or 0 if none has been measured yet.
        imeHeight = SharedPreferencesUtil.instance().getIntExtra("imeheight", 0);
        // The second element of getWH is used as the screen height.
        screenHeight = FiccUtil.getWH(getActivity())[1];

        // Detects the soft keyboard through root height changes, which works because setUpView
        // sets ADJUST_RESIZE. For example, on a 1920 px screen the threshold is 576; a bottom that
        // drops from 1800 to 1000 gives diff -800, which counts as the keyboard opening.
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (oldBottom > 0 && bottom > 0) {
                    int diff = bottom - oldBottom;
                    // 高度变化超过屏幕的30%视为软键盘弹出或收起
                    if (Math.abs(diff) > screenHeight * 0.3) {
                        // The preference is written only while the field is still 0, so only the
                        // first measured height is persisted.
                        if (imeHeight == 0) {
                            SharedPreferencesUtil.instance().putIntExtra("imeheight", Math.abs(diff));
                        }
                        // diff is signed, so this comparison is also true when the height is only
                        // negated; either way the field keeps the absolute height.
                        if (imeHeight != diff) {
                            imeHeight = Math.abs(diff);
                        }
                        // Only a shrinking layout marks the keyboard as shown; a growing one
                        // leaves imeShow to btn_more and the list touch listener.
                        if (diff < 0) {
                            imeShow = true;
                            // Posted so that the more panel is hidden after the current layout
                            // pass rather than during it.
                            mEditTextContent.post(new Runnable() {
                                @Override
                                public void run() {
                                    more.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }
        });

        micImages = new Drawable[]{
                getResources().getDrawable(R.drawable.record_animate_01),
                getResources().getDrawable(R.drawable.record_animate_02),
                getResources().getDrawable(R.drawable.record_animate_03),
                getResources().getDrawable(R.drawable.record_animate_04),
                getResources().getDrawable(R.drawable.record_animate_05),
                getResources().getDrawable(R.drawable.record_animate_06),
                getResources().getDrawable(R.drawable.record_animate_07),
                getResources().getDrawable(R.drawable.record_animate_08),
                getResources().getDrawable(R.drawable.record_animate_09),
        };

        // 按住说话录音工具类
        voiceRecorder = new VoiceRecorder(micImageHandler);
        // 语音
        // 按住说话listener
        ll_press_to_speak.setOnTouchListener(new PressToSpeakListen());

        // 监听文字框
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Non-empty text shows Send and hides the more button; empty text swaps them back.
            // Clearing the field in sendText resets the buttons through this path.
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
        // Touching the message list closes the more panel and, if the keyboard is up, hides it.
        listView.setListener(new ChatListView.OnListViewTouchListener() {
            @Override
            public void onTouched() {
                more.setVisibility(View.GONE);
                if (imeShow) {
                    imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
                }
                imeShow = false;
            }
        });
    }

    /**
     * Gets the conversation, adds the pending request card, clears unread state and attaches the
     * adapter. It returns early with conversation still null when the SDK throws and chat is not
     * logged in.
     */
    private void setUpView() {
        // 获取剪贴板管理器
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        wakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
        // Starts with the keyboard hidden and resizes the window when it opens, which is what
        // gives the root layout listener its height changes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 设置标题
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(toChatUsernameShow)) {
            builder.append(toChatUsernameShow);
        } else {
            String nickName = EMManager.getInstance().getNickName(toChatUsername);
            builder.append(nickName);
        }
        // 获取当前conversation对象
        try {
            // If the SDK throws, an empty conversation is built when the chat login is active.
            // Otherwise the login check runs, the host activity is finished and the setup stops
            // here with no conversation.
            conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        } catch (Exception e) {
            if (UserManager.isHxLogin()) {
                conversation = new EMConversation(toChatUsername);
            } else {
                UserManager.checkLogin();
                getActivity().finish();
                return;
            }
        }
        // The request card is created as an incoming message from the peer, addressed to the
        // current user, with type 1003 and the request's id, text and category icon. It is only
        // added locally, never sent.
        if (requireListModel != null) {
            EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            TextMessageBody body = new TextMessageBody(requireListModel.content);
            message.setAttribute("type", 1003);
            message.setAttribute("nid", requireListModel.id);
            message.setAttribute("ncontent", requireListModel.content);
            message.setAttribute("nimg", SiftUtil.getCatogeryIcon(requireListModel.sid));
            message.addBody(body);
            message.setFrom(toChatUsername);
            // The time-based id lets onDestroy, SEND_REQ and CANCEL_REQ remove exactly this card.
            requireMsgId = "require" + System.currentTimeMillis();
            message.setMsgId(requireMsgId);
            message.setReceipt(UserManager.getUserInfo().huanxin_id);
            conversation.addMessage(message);
        }
        // Clears any system notification for this peer, since the chat is now open.
        FiccHXSDKHelper.getInstance().getNotifier().cancelNotificaton(toChatUsername);
        // 把此会话的未读数置为0
        if (conversation.getMsgCount() > 0) {
            // Unread count is reset only when the conversation has loaded messages.
            conversation.resetUnreadMsgCount();
        }
        // Passing this fragment as the callback routes row actions (resend, copy, follow, card,
        // request) back to onSuccess.
        adapter = new MessageAdapter(mContext, toChatUsername, uid, this);
        adapter.updateUid(uid);
        listView.setAdapter(adapter);
        int count = listView.getCount();
        // Scrolls to the newest message; an empty list is left at the top.
        if (count > 0) {
            listView.setSelection(count - 1);
        }
        // Returning false lets the list still handle the touch itself.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Requires model to be set. Card status "0" shows the requested state with a D_CALL button,
     * "1" shows card info with a CALL button, and any other value offers a card exchange with
     * D_CALL. The follow button shows both-way only when both follow flags are "1", followed when
     * only followstatus is "1", and gray otherwise.
     */
    private void setUpTop() {
        ll_top.setVisibility(View.VISIBLE);
        if ("0".equals(model.cardstatus)) {
            ab_switch.setState("", ActionButtonController.State.REQUESTED_N, this);
            ab_call.setState(ActionButtonController.State.D_CALL, this, model.id);
        } else if ("1".equals(model.cardstatus)) {
            ab_switch.setState("", ActionButtonController.State.CARD_INFO, this);
            ab_switch.setEvent("tap_chat_cardinfo");
            ab_call.setState(ActionButtonController.State.CALL, this, model.id);
        } else {
            ab_switch.setState(uid, ActionButtonController.State.SWITCH_CARD, this);
            ab_switch.setEvent("tap_chat_exchange");
            ab_call.setState(ActionButtonController.State.D_CALL, this, model.id);
        }
        ab_call.setEvent("tap_chat_call");
        ActionButtonController.State state = ActionButtonController.State.FOLLOW_GRAY;
        if ("1".equals(model.followstatus) && "1".equals(model.ufollowstatus)) {
            state = ActionButtonController.State.FOLLOW_BOTH_N;
        } else if ("1".equals(model.followstatus)) {
            state = ActionButtonController.State.FOLLOWED_N;
        }
        ab_follow.setState(uid, state, this);
        ab_follow.setEvent("tap_chat_follow");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Sends the photo only if the camera actually wrote the file chosen in
                // selectPicFromCamera.
                case ChatActivity.REQUEST_CODE_CAMERA:// 发送拍摄的照片
                    if (cameraFile != null && cameraFile.exists())
                        sendPicture(cameraFile.getAbsolutePath());
                    break;
                case ChatActivity.REQUEST_CODE_LOCAL:// 发送已选择照片
                    // TakePicAct returns the chosen image under the "img" extra.
                    Uri uri = data.getParcelableExtra("img");
                    if (uri != null)
                        sendPicByUri(uri);
                    break;
                case ChatActivity.RESULT_CODE_COPY:
                    // The position comes from OptionDialogAct, which was started with the row
                    // position in onSuccess RESULT_CODE_COPY; the body is cast to a text body.
                    EMMessage copyMsg = adapter.getItem(data.getIntExtra("position", -1));
                    // 复制消息
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ((TextMessageBody) copyMsg.getBody()).getMessage()));
                    FiccAlert.showToast(mContext, "已复制到剪切板");
                    break;
                case ChatActivity.RESULT_CODE_DELETE:
                    EMMessage deleteMsg = adapter.getItem(data.getIntExtra("position", -1));
                    // 删除消息
                    conversation.removeMessage(deleteMsg.getMsgId());
                    adapter.refresh();
                    // Moves the selection to the row above the deleted one; if the extra is
                    // missing, the default is the adapter's count, so the last row is selected.
                    listView.setSelection(data.getIntExtra("position", adapter.getCount()) - 1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Voice mode hides the text box and more panel, shows the keyboard-mode button and
            // press-to-speak area, and always shows btn_more instead of Send.
            case R.id.btn_set_mode_voice://显示语音
                edittext_layout.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
                btn_set_mode_voice.setVisibility(View.GONE);
                btn_set_mode_keyboard.setVisibility(View.VISIBLE);
                buttonSend.setVisibility(View.GONE);
                btn_more.setVisibility(View.VISIBLE);
                ll_press_to_speak.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_set_mode_keyboard:
                // Back to text mode, where Send or btn_more is chosen from the current text, as in
                // the TextWatcher.
                edittext_layout.setVisibility(View.VISIBLE);
                more.setVisibility(View.GONE);
                btn_set_mode_voice.setVisibility(View.VISIBLE);
                btn_set_mode_keyboard.setVisibility(View.GONE);
                mEditTextContent.requestFocus();
                ll_press_to_speak.setVisibility(View.GONE);
                if (TextUtils.isEmpty(mEditTextContent.getText())) {
                    btn_more.setVisibility(View.VISIBLE);
                    buttonSend.setVisibility(View.GONE);
                } else {
                    btn_more.setVisibility(View.GONE);
                    buttonSend.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.btn_more:
                // There are three cases. If the panel is open and the keyboard is up, the keyboard
                // is hidden and the panel kept. If the panel is open and the keyboard is down, the
                // keyboard is shown and the panel hidden. If the panel is closed, it is opened and
                // the keyboard is hidden.
                if (more.getVisibility() == View.VISIBLE) {
                    if (imeShow) {
                        imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
                        more.setVisibility(View.VISIBLE);
                        imeShow = false;
                    } else {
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
     * Disables the send, more and mode buttons when silence is true and enables them when false;
     * it is triggered by a type 1004 command from the peer.
     */
    private void updateStatus(boolean silence) {
        buttonSend.setEnabled(!silence);
        btn_more.setEnabled(!silence);
        btn_set_mode_voice.setEnabled(!silence);
        btn_set_mode_keyboard.setEnabled(!silence);
    }

    /**
     * 发送语音
     *
     * @param filePath
     * @param fileName
     * @param length
     * @param isResend
     */
    private void sendVoice(String filePath, String fileName, String length, boolean isResend) {
        // Returns without adding anything if the recorded file is gone. A length that cannot be
        // parsed, or any other exception, is caught, so no message is added.
        if (!(new File(filePath).exists())) {
            return;
        }
        try {
            final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
            message.setReceipt(toChatUsername);
            int len = Integer.parseInt(length);
            VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
            message.addBody(body);
            message.setAttribute("nick", UserManager.getUserInfo().name);
            conversation.addMessage(message);
            adapter.refresh();
            listView.setSelection(listView.getCount() - 1);
        } catch (Exception e) {
        }
    }

    /**
     * 照相获取图片
     */
    public void selectPicFromCamera() {
        // The photo file is named by the current time in milliseconds inside the SDK image
        // directory; its parent directories are created before the camera is started.
        if (!CommonUtils.isExitsSdcard()) {
            Toast.makeText(mContext, "SD卡不存在，不能拍照", Toast.LENGTH_LONG).show();
            return;
        }
        cameraFile = new File(PathUtil.getInstance().getImagePath(), System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), ChatActivity.REQUEST_CODE_CAMERA);
    }

    public void selectPicFromLocal() {
        // Opens the app's picker with sendmode set; the chosen Uri comes back as
        // REQUEST_CODE_LOCAL.
        startActivityForResult(new Intent(mContext, TakePicAct.class).putExtra("sendmode", true), ChatActivity.REQUEST_CODE_LOCAL);
    }

    /**
     * 以对方身份导入一条文字消息
     */
    private void receiveText(String content) {
        // Creates an incoming text from the peer addressed to the current user and imports it
        // through the SDK rather than sending it; it is used after a card exchange is accepted.
        final EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        TextMessageBody txtBody = new TextMessageBody(content);
        message.addBody(txtBody);
        message.setFrom(toChatUsername);
        message.setReceipt(UserManager.getUserInfo().huanxin_id);
        EMChatManager.getInstance().importMessage(message, true);
    }

    /**
     * Empty input is ignored. Otherwise the message is added to the conversation, the list jumps
     * to the end, and the input is cleared, which brings back the more button.
     */
    private void sendText(String content) {
        if (content.length() > 0) {
            final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            TextMessageBody txtBody = new TextMessageBody(content);
            message.addBody(txtBody);
            message.setReceipt(toChatUsername);
            message.setAttribute("nick", UserManager.getUserInfo().name);
            conversation.addMessage(message);
            adapter.refresh();
            listView.setSelection(listView.getCount() - 1);
            mEditTextContent.setText("");
        }
    }

    /**
     * @param message 待发送的消息
     */
    private void sendMessage(final EMMessage message) {
        // Adds the sender nick, switches to group chat type when the conversation is a group,
        // addresses the message to the peer, and appends it to the conversation and list.
        message.setAttribute("nick", UserManager.getUserInfo().name);
        if (conversation.getIsGroup()) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.setReceipt(toChatUsername);
        message.setAttribute("nick", UserManager.getUserInfo().name);
        conversation.addMessage(message);
        adapter.refresh();
        listView.setSelection(listView.getCount() - 1);
    }

    /**
     * 加好友文字通知
     */
    private void sendFollowText() {
        // Builds the follow notice from the cached contact and sends it straight through
        // EMChatManager with empty callbacks; it is not added to this conversation here.
        final Contact contact = EMManager.getInstance().getContact(toChatUsername);
        EMMessage message = EMManager.buildTextMessage(contact, "", EMManager.buildFollow(contact.uid));
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * 发送名片交换请求
     */
    private void sendSwitchMessage() {
        // The card-exchange notice uses the peer uid and goes through sendMessage, so it appears
        // in the list.
        EMMessage message = EMManager.buildTextMessage(contact, "已发送名片交换请求，等待确认", EMManager.buildSwitch(uid));
        sendMessage(message);
    }

    private void sendCallMessage() {
    }

    /**
     * 发送follow, switch回应
     *
     * @param type
     */
    private void sendCallBackMessage(int type) {
        // Sends a command message with an empty body whose "type" attribute carries the reply
        // code: 1000 after following back from a message, 1001 after accepting a card request. A
        // send exception is caught and dropped.
        final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        final CmdMessageBody body = new CmdMessageBody("");
        message.addBody(body);
        message.setReceipt(toChatUsername);
        message.setAttribute("nick", UserManager.getUserInfo().name);
        message.setAttribute("type", type);
        try {
            EMChatManager.getInstance().sendMessage(message);
        } catch (EaseMobException e) {
        }
    }

    private void sendSilenceMsg(boolean silence) {
        // Sends type 1004 with the silence flag; the receiving side handles it in onEvent and
        // calls updateStatus.
        final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        final CmdMessageBody body = new CmdMessageBody("");
        message.addBody(body);
        message.setReceipt(toChatUsername);
        message.setAttribute("nick", UserManager.getUserInfo().name);
        message.setAttribute("type", 1004);
        message.setAttribute("silence", silence);
        try {
            EMChatManager.getInstance().sendMessage(message);
        } catch (EaseMobException e) {
        }
    }

    /**
     * 发送图片
     */
    private void sendPicture(String filePath) {
        // Hides the more panel, then attaches the image's pixel size as img_width and img_height
        // before adding the message to the conversation.
        more.setVisibility(View.GONE);
        final String to = toChatUsername;
        final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        int[] wh = getPictureWH(filePath);
        message.setReceipt(to);
        ImageMessageBody body = new ImageMessageBody(new File(filePath));
        message.addBody(body);
        message.setAttribute("nick", UserManager.getUserInfo().name);
        message.setAttribute("img_width", wh[0]);
        message.setAttribute("img_height", wh[1]);
        conversation.addMessage(message);
        listView.setAdapter(adapter);
        adapter.refresh();
        listView.setSelection(listView.getCount() - 1);
    }

    private void sendPicByUri(Uri selectedImage) {
        // Resolves the Uri to a file path through the MediaStore DATA column. A path that is null
        // or the text "null" is reported as not found. When the query returns no cursor, the Uri's
        // own path is used as a file.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            if (picturePath != null && !picturePath.equals("null")) {
                sendPicture(picturePath);
            } else {
                FiccAlert.showToast(mContext, "找不到图片");
            }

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
     * Reads only the image bounds, so no bitmap is allocated. If decoding throws, both entries
     * stay 0.
     */
    private int[] getPictureWH(String filepath) {
        File file = new File(filepath);
        int[] wh = new int[2];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, options);
            wh[0] = options.outWidth;
            wh[1] = options.outHeight;
        } catch (Exception e) {
        }
        return wh;
    }

    /**
     * 重发消息
     */
    private void resendMessage() {
        // Looks up the message at the tapped position, sets its status back to CREATE and redraws
        // the list. The message is not handed to the SDK's send call in this method.
        EMMessage msg = conversation.getMessage(resendPos);
        msg.status = EMMessage.Status.CREATE;
        adapter.refresh();
        listView.setSelection(resendPos);
    }

    /**
     * 隐藏传入的按钮并切换到文字输入
     *
     * @param view
     */
    public void setModeKeyboard(View view) {
        // Hides the given view and focuses the input; Send is shown only when there is text.
        view.setVisibility(View.GONE);
        mEditTextContent.requestFocus();
        if (TextUtils.isEmpty(mEditTextContent.getText())) {
            buttonSend.setVisibility(View.GONE);
        } else {
            buttonSend.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 滚动到最后一条消息
     */
    public void editClick(View v) {
        // Jumps the list to the newest message.
        listView.setSelection(listView.getCount() - 1);
    }

    /**
     * 消息监听
     */
    @Override
    public void onEvent(final EMNotifierEvent event) {
        // SDK events arrive off the UI thread, so each one is handled in a Runnable on the
        // activity's UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                switch (event.getEvent()) {
                    case EventNewMessage:
                        EMMessage message = (EMMessage) event.getData();
                        String username = message.getFrom();
                        // Only messages from the open peer change this screen; others are left to
                        // the SDK and its notifier.
                        if (username.equals(toChatUsername)) {
                            try {
                                // getIntAttribute throws when "type" is missing, which is caught,
                                // so plain messages still refresh the list and reset the unread
                                // count. Type 1000 marks that the peer follows the current user.
                                int type = message.getIntAttribute("type");
                                switch (type) {
                                    case 1000:
                                        if (model != null)
                                            model.ufollowstatus = "1";
                                        if (contact != null)
                                            contact.ufollowstatus = "1";
                                        break;
                                }
                            } catch (EaseMobException e) {
                            }
                            adapter.refresh();
                            listView.setSelection(listView.getCount() - 1);
                            // 更新已读数
                            if (conversation != null)
                                conversation.resetUnreadMsgCount();
                        }
                        break;
                    case EventNewCMDMessage:
                        EMMessage cmdMessage = (EMMessage) event.getData();
                        // Command messages from the peer. 1000 sets the peer-follows flag, 1001
                        // marks the card as exchanged and imports a confirmation text, and 1004
                        // toggles silence. The top bar is rebuilt only when model is loaded.
                        if (cmdMessage.getFrom().equals(toChatUsername)) {
                            try {
                                int type = cmdMessage.getIntAttribute("type");
                                switch (type) {
                                    case 1000:
                                        if (model != null) {
                                            model.ufollowstatus = "1";
                                            setUpTop();
                                        }
                                        if (contact != null)
                                            contact.ufollowstatus = "1";
                                        // Broadcasts the changed contact and uid on the app bus
                                        // under "refresh_user_status".
                                        FiccApp.getBus().post(new Intent("refresh_user_status").putExtra("contact", contact).putExtra("uid", uid));
                                        break;
                                    case 1001://被请求方
                                        if (model != null) {
                                            model.cardstatus = "1";
                                            setUpTop();
                                        }
                                        if (contact != null)
                                            contact.cardstatus = "1";
                                        FiccApp.getBus().post(new Intent("refresh_user_status").putExtra("contact", contact).putExtra("uid", uid));
                                        receiveText("我已经同意了你的名片交换请求");
                                        break;
                                    case 1004:
                                        updateStatus(cmdMessage.getBooleanAttribute("silence"));
                                        break;
                                }
                            } catch (EaseMobException e) {
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case EventDeliveryAck:
                        // The local conversation variable hides the field here; the acked message
                        // is looked up in the conversation of its sender and marked delivered if
                        // found.
                        message = (EMMessage) event.getData();
                        String msgid = message.getMsgId();
                        String from = message.getFrom();
                        EMConversation conversation = EMChatManager.getInstance().getConversation(from);
                        if (conversation != null) {
                            // 把message设为已送达
                            EMMessage msg = conversation.getMessage(msgid);
                            if (msg != null) {
                                msg.isDelivered = true;
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case EventReadAck:
                        // Same lookup as the delivery ack, but the message is marked as read by
                        // the peer.
                        message = (EMMessage) event.getData();
                        msgid = message.getMsgId();
                        from = message.getFrom();
                        conversation = EMChatManager.getInstance().getConversation(from);
                        if (conversation != null) {
                            // 把message设为已读
                            EMMessage msg = conversation.getMessage(msgid);
                            if (msg != null) {
                                msg.isAcked = true;
                            }
                        }
                        adapter.refresh();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Set once a load returns nothing; after that, pulls stop immediately without querying again.
     */
    private boolean dbNull = false;

    @Override
    public void onRefresh() {
        if (!dbNull) {
            new Thread() {
                @Override
                public void run() {
                    final int affectCount = loadFromDb();
                    dbNull = affectCount == 0;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (affectCount != 0) {
                                adapter.refresh();
                                listView.setSelection(affectCount - 1);
                            }
                            swiperefreshlayout.setRefreshing(false);
                        }
                    });
                }
            }.start();
        } else {
            swiperefreshlayout.setRefreshing(false);
        }
    }

    /**
     * 按住说话listener
     */
    class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without external storage nothing starts and the touch is not consumed.
                    if (!CommonUtils.isExitsSdcard()) {
                        Toast.makeText(mContext, "发送语音需要sdcard支持！", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    try {
                        v.setPressed(true);
                        // The wake lock is taken and any voice playback stopped before recording
                        // starts. If any step throws, the press, wake lock, recording and overlay
                        // are all rolled back.
                        wakeLock.acquire();
                        if (VoicePlayClickListener.isPlaying)
                            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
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
                        return false;
                    }

                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // A negative y means the finger is above the area's top edge, which arms
                    // cancel; moving back below disarms it.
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
                    v.setPressed(false);
                    recording_container.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    // Releasing above the area discards the recording.
                    if (event.getY() < 0) {
                        // 放弃录音
                        voiceRecorder.discardRecording();

                    } else {
                        // 停止录音
                        try {
                            // A positive length is sent as a voice message. For -1011 the code
                            // shows the no-permission toast; any other non-positive value is
                            // treated as too short.
                            int length = voiceRecorder.stopRecoding();
                            if (length > 0) {
                                sendVoice(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(toChatUsername), Integer.toString(length), false);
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
                    // Any other action (for example a cancelled gesture) hides the overlay and
                    // discards the recording without consuming the event.
                    recording_container.setVisibility(View.INVISIBLE);
                    if (voiceRecorder != null)
                        voiceRecorder.discardRecording();
                    return false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FiccHXSDKHelper.getInstance().getNotifier().setToChattingUname(null);
        EMChatManager.getInstance().unregisterEventListener(this);
        if (!TextUtils.isEmpty(requireMsgId))
            conversation.removeMessage(requireMsgId);
        getActivity().unregisterReceiver(netReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the notifier which peer is open, and redraws once the adapter exists.
        FiccHXSDKHelper.getInstance().getNotifier().setToChattingUname(toChatUsername);
        if (adapter != null)
            adapter.refresh();
        EMChatManager.getInstance().activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ensures the recording wake lock is not kept once the screen is no longer in front.
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    private void addUserToBlacklist(String username) {
        // Adds the user to the SDK blacklist with false as the second argument and shows a success
        // or failure toast.
        try {
            EMContactManager.getInstance().addUserToBlackList(username, false);
            Toast.makeText(mContext, "移入黑名单成功", Toast.LENGTH_LONG).show();
        } catch (EaseMobException e) {
            Toast.makeText(mContext, "移入黑名单失败", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 从数据库获取更多消息
     *
     * @return
     */
    private int loadFromDb() {
        List<EMMessage> messages;
        int saveSize = 0;
        final String lastMsgId = getLastMessageID();
        if (!TextUtils.isEmpty(lastMsgId)) {
            try {
                messages = conversation.loadMoreMsgFromDB(lastMsgId, pagesize);
            } catch (Exception e1) {
                return 0;
            }

            saveSize = messages.size();
        }
        return saveSize;
    }

    /**
     * 获取listview中第一条消息的时间戳
     *
     * @return timestamp
     */
    private long getLastMessageTime() {
        // Returns the time of the first listed message in seconds, or the current time in seconds
        // when the list is empty; -1 only if reading it throws.
        long time = -1;
        try {
            if (adapter == null || adapter.getCount() == 0) {
                time = System.currentTimeMillis() / 1000;
            } else {
                time = adapter.getItem(0).getMsgTime() / 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 获取列表第一条消息ID
     *
     * @return ID
     */
    private String getLastMessageID() {
        // Returns "" when the list is empty, which loadFromDb treats as nothing to load; null only
        // if reading it throws.
        String id = null;
        try {
            if (adapter == null || adapter.getCount() == 0) {
                id = "";
            } else {
                id = adapter.getItem(0).getMsgId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * 转发消息
     *
     * @param forward_msg_id
     */
    protected void forwardMessage(String forward_msg_id) {
        // Text is re-sent through sendText. An image is sent from its local file, or from its
        // thumbnail path when the full file no longer exists. Other message types are ignored.
        final EMMessage forward_msg = EMChatManager.getInstance().getMessage(forward_msg_id);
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


    @Override
    public void onSuccess(Object data, int type, String... id) {
        switch (type) {
            case 0:
                if (id != null) {
                    if (id.length == 1) {
                        sendFollowText();
                    } else {
                        conversation.getMessage(id[1]).setAttribute("follow", 1);
                        sendCallBackMessage(1000);
                    }
                }
                // The chained assignment keeps model and contact in step, and the button becomes
                // both-way if the peer already follows.
                model.followstatus = contact.followstate = "1";
                FiccApp.getBus().post(new Intent("refresh_user_status").putExtra("contact", contact).putExtra("uid", uid));
                adapter.notifyDataSetChanged();
                if ("1".equals(model.ufollowstatus)) {
                    ab_follow.setState(uid, ActionButtonController.State.FOLLOW_BOTH_N, this);
                } else
                    ab_follow.setState(uid, ActionButtonController.State.FOLLOWED_N, this);
                break;
            case 1:
                // Unfollow resets both flags to "0" and, when a message id is given, clears that
                // message's follow attribute.
                model.followstatus = contact.followstate = "0";
                FiccApp.getBus().post(new Intent("refresh_user_status").putExtra("contact", contact).putExtra("uid", uid));
                if (id != null && id.length == 2) {
                    conversation.getMessage(id[1]).setAttribute("follow", 0);
                }
                adapter.notifyDataSetChanged();
                ab_follow.setState(uid, ActionButtonController.State.FOLLOW_GRAY, this);
                break;
            case 2://发送名片交换请求
                // Card status is set to "0" before the server's reply is checked. Code "1" sends
                // the request notice and shows the remaining daily count; "2" and "4" only show a
                // toast; "3" marks the card as already exchanged.
                model.cardstatus = contact.cardstatus = "0";
                FiccApp.getBus().post(new Intent("refresh_user_status").putExtra("contact", contact).putExtra("uid", uid));
                if (data instanceof PersonActionResp) {
                    PersonActionResp resp = (PersonActionResp) data;
                    switch (resp.result.code) {
                        case "1":
                            sendSwitchMessage();
                            adapter.notifyDataSetChanged();
                            ab_switch.setState("", ActionButtonController.State.REQUESTED_N, this);
                            FiccAlert.showToast(mContext, "您今天的名片申请还有" + resp.result.num + "次");
                            break;
                        case "2":
                            FiccAlert.showToast(mContext, "您已经申请过，7天之后才可以再次申请");
                            break;
                        case "3":
                            model.cardstatus = contact.cardstatus = "1";
                            ab_switch.setState("", ActionButtonController.State.CARD_INFO, this);
                            ab_call.setState(ActionButtonController.State.CALL, this, model.id);
                            break;
                        case "4":
                            FiccAlert.showToast(mContext, "您今天的名片申请次数已用完，请明天再来");
                            break;
                    }
                }
                break;
            case 3:
                // Accepting a request from a message sets status "1", unlocks the call button,
                // sends command 1001 and marks that message's switch attribute as 1.
                model.cardstatus = contact.cardstatus = "1";
                FiccApp.getBus().post(new Intent("refresh_user_status").putExtra("contact", contact).putExtra("uid", uid));
                ab_switch.setState("", ActionButtonController.State.CARD_INFO, this);
                ab_call.setState(ActionButtonController.State.CALL, this, model.id);
                sendCallBackMessage(1001);//被请求方
                conversation.getMessage(id[1]).setAttribute("switch", 1);
                adapter.notifyDataSetChanged();
                break;
            case 4:
                // Rejecting sets card status "2" and marks the message's switch attribute as 2.
                model.cardstatus = contact.cardstatus = "2";
                conversation.getMessage(id[1]).setAttribute("switch", 2);
                adapter.notifyDataSetChanged();
                break;

            case 6:
                FiccUtil.call((String) data, getActivity(), null);
                break;
            case 12:
                CallResp resp = (CallResp) data;
                // Passes the remaining count as 10 minus the server's times; for example, times 3
                // gives 7.
                FiccUtil.call(resp.result.tel, 10 - resp.result.times, getActivity(), this, id);
                break;
            case 13:
                CallDL.record_call(id, 2);
                sendCallMessage();
                break;

            case 8:
                FiccUtil.showPositiveAlert("已发送申请，请不要重复申请", mContext);
                break;
            case 9:
                FiccToAct.toActById(mContext, UserDetailAct.class, uid);
                break;
            case ChatActivity.RE_SEND_MSG:
                // The data carries the row position as text; it is parsed to an int before the
                // resend.
                resendPos = Integer.parseInt(data.toString());
                resendMessage();
                break;
            case ChatActivity.SEND_REQ:
                // Replaces the local request card with a real outgoing message of type 1002
                // carrying the same request fields. requireMsgId is cleared so onDestroy does not
                // remove anything.
                conversation.removeMessage((String) data);
                requireMsgId = "";
                final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                TextMessageBody body = new TextMessageBody(requireListModel.content);
                message.setAttribute("type", 1002);
                message.setAttribute("nid", requireListModel.id);
                message.setAttribute("ncontent", requireListModel.content);
                message.setAttribute("nimg", SiftUtil.getCatogeryIcon(requireListModel.sid));
                message.addBody(body);
                sendMessage(message);
                break;
            case ChatActivity.CANCEL_REQ:
                conversation.removeMessage((String) data);
                requireMsgId = "";
                adapter.refresh();
                break;
            case ChatActivity.RESULT_CODE_COPY:
                // Opens the option dialog for the row; its copy or delete choice returns in
                // onActivityResult.
                startActivityForResult(new Intent(mContext, OptionDialogAct.class).putExtra("position", (int) data), ChatActivity.RESULT_CODE_COPY);
                break;
            case ChatActivity.REQUEST_CODE_SILENCE:
                sendSilenceMsg((boolean) data);
                break;

        }
    }


    @Override
    public void onFailed(VolleyError error) {
        // Any network failure is shown as an alert with the error's message.
        FiccUtil.showPositiveAlert(error.getMessage(), mContext);
    }

    /**
     * Listens for connectivity broadcasts through the host activity, so getActivity must already
     * be available in onCreate.
     */
    private void onRegisterReceiver() {
        netReceiver = new NetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(netReceiver, intentFilter);
    }

    public class NetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Values -1 and 0 to 2 both redraw the list; any other value returned by getNetType
            // does nothing.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int netType = NetUtils.getNetType(context);
                switch (netType) {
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
                }
            }
        }
    }

    private void checkMsgCount() {
        final EMConversation conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        // Runs only when the database holds more messages than are in memory, and loads exactly
        // the difference. For example, with 50 stored and 20 in memory, 30 older messages are
        // loaded before the oldest one in memory.
        if (conversation.getAllMsgCount() > conversation.getMsgCount()) {
            //有未显示的聊天记录
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean result = false;
                    // The anchor is the oldest message loaded; with none loaded nothing is loaded.
                    // The list refreshes only if something came back.
                    if (conversation.getMsgCount() > 0) {
                        List<EMMessage> list = conversation.loadMoreMsgFromDB(conversation.getAllMessages().get(0).getMsgId(), conversation.getAllMsgCount() - conversation.getMsgCount());
                        if (list.size() > 0)
                            result = true;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    // The list is refreshed on the UI thread only when the background load
                    // returned messages.
                    if (aBoolean)
                        adapter.refresh();
                }
            }.execute();
        }
    }
}
