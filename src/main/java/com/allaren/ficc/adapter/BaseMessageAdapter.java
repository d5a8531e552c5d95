/*
 * Backs a chat list with one conversation's messages: it copies them from EMChatManager into
 * mTotlaMessages and sorts each into one of twelve view types by body type, direction and an
 * integer "type" attribute. createViewByMessage inflates the matching row layout, and ViewHolders
 * picks a content holder for it. The handle methods bind text, image and voice rows from the
 * message status: they show progress or fail markers, start fetches for received files still in
 * CREATE, and send outgoing messages that are in none of SUCCESS, FAIL or INPROGRESS. Callbacks
 * from the chat SDK are passed to the UI thread with runOnUiThread before they touch any view.
 * Shared state is the message list, the timers map, contact and the hosting activity, which must
 * be a ChatActivity whenever a voice row is bound.
 */
package com.allaren.ficc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.EMMessage.Status;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.allaren.ficc.R;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.act.ViewImgAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.CommonUtils;
import com.allaren.ficc.easemob.ImageCache;
import com.allaren.ficc.easemob.LoadImageTask;
import com.allaren.ficc.easemob.SmileUtils;
import com.allaren.ficc.easemob.VoicePlayClickListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.FileUtils;
import com.allaren.ficc.util.NetUtils;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Being abstract and not implementing getView, it leaves the per-row binding entry point of
 * BaseAdapter to subclasses, which can use createViewByMessage, ViewHolders and the handle
 * methods.
 */
public abstract class BaseMessageAdapter extends BaseAdapter {
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VOICE_DIR = "chat/audio/";
	public static final String VIDEO_DIR = "chat/video";
	/**
	 * View type codes returned by getItemViewType; they cover 0 through 11, so each stays below
	 * the twelve reported by getViewTypeCount, as the adapter framework requires.
	 */
	protected static final int MESSAGE_TYPE_SENT_VOICE = 10;
	protected static final int MESSAGE_TYPE_RECV_VOICE = 11;
	protected static final int MESSAGE_TYPE_SENT_FOLLOW = 8;
	protected static final int MESSAGE_TYPE_RECV_FOLLOW = 7;
	protected static final int MESSAGE_TYPE_RECV_SWITCH = 6;
	protected static final int MESSAGE_TYPE_SENT_SWITCH = 5;
	protected static final int MESSAGE_TYPE_RECV_REQUIRE = 4;
	protected static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	protected static final int MESSAGE_TYPE_RECV_IMAGE = 3;
	protected static final int MESSAGE_TYPE_SENT_TXT = 1;
	protected static final int MESSAGE_TYPE_SENT_REQUIRE = 9;
	protected static final int MESSAGE_TYPE_RECV_TXT = 0;

	/**
	 * Screen size from FiccUtil.getWH; only element 0 is read here, and it drives every width
	 * derived below.
	 */
	protected int[] screenWH;
	/**
	 * Fallback image size used when the message lacks usable img_width or img_height attributes: a
	 * square half the value of screenWH[0] on each side.
	 */
	protected int[] defaultShow;
	/**
	 * Pixel bounds for the voice bubble width computed in getViewLength.
	 */
	protected int voice_max,voice_min;
	protected Context mContext;
	protected Activity activity;
	protected String uid;
	protected String username;
	protected String myHead;
	protected String myName;
	protected LayoutInflater inflater;
	protected ActionCallBack callBack;
	/**
	 * One polling Timer per uploading image, keyed by message id, so a row that is rebound while
	 * its upload runs does not start a second timer.
	 */
	protected Map<String, Timer> timers = new Hashtable<String, Timer>();
	/**
	 * Snapshot of the conversation's messages; it changes only in the constructor and in refresh,
	 * not when the SDK receives new messages.
	 */
	protected List<EMMessage> mTotlaMessages = new ArrayList<EMMessage>();
	/**
	 * Sender details shown on received text rows; while it is null, or its unit is empty, the
	 * nick@unit line is hidden.
	 */
	protected Contact contact;

	public BaseMessageAdapter(Context context, String username, String id,ActionCallBack callBack) {
		this.username = username;
		mContext = context;
		this.uid = id;
		this.callBack = callBack;
		inflater = LayoutInflater.from(context);
		// The context must be an Activity or this cast throws; handleVoiceMessage further requires
		// it to be a ChatActivity.
		activity = (Activity) context;
		myHead = UserManager.getUserInfo().headimg;
		myName = UserManager.getUserInfo().name;
		screenWH = FiccUtil.getWH(activity);
		// For example, with screenWH[0] of 1080 both entries are 540.
		defaultShow = new int[]{screenWH[0]/2,screenWH[0]/2};
		voice_max = screenWH[0]/2;
		// voice_min is FiccUtil.getPXbyDP(context, 80); for example, if that gives 240 on a
		// 1080-wide screen, bubbles range from 240 to 540 pixels.
		voice_min = FiccUtil.getPXbyDP(context, 80);
		// getConversation is called with the peer username, so the list holds only that one
		// conversation's messages.
		EMConversation conversation=EMChatManager.getInstance().getConversation(username);
		mTotlaMessages.addAll(conversation.getAllMessages());
	}

	@Override
	public int getCount() {
		return mTotlaMessages == null ? 0 : mTotlaMessages.size();
	}

	public void refresh() {
		mTotlaMessages.clear();
		EMConversation conversation=EMChatManager.getInstance().getConversation(username);
		// Opening or refreshing the list counts as reading: the conversation's unread count is
		// reset before the messages are copied again.
		conversation.resetUnreadMsgCount();
		mTotlaMessages.addAll(conversation.getAllMessages());
		notifyDataSetChanged();
	}

	/**
	 * Reads the list directly, so a position outside 0 to getCount()-1 throws instead of returning
	 * null.
	 */
	public EMMessage getItem(int position) {
		return mTotlaMessages == null ? null : mTotlaMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		EMMessage message = getItem(position);
		switch (message.getType()) {
		case TXT:
			try {
				// Text messages carry a custom integer "type" attribute that selects a special
				// row; a message without one makes the SDK throw EaseMobException, which is
				// handled below.
				int type = message.getIntAttribute("type");
				// 1003 and 1002 map to the sent and received requirement rows whatever the message
				// direction; 1001 and 1000 still depend on direction.
				if(type == 1003)//订单
					return MESSAGE_TYPE_SENT_REQUIRE;
				if(type == 1002)//需求
					return MESSAGE_TYPE_RECV_REQUIRE;
				if(type == 1001)//交易
					return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_SWITCH : MESSAGE_TYPE_SENT_SWITCH;
				if(type == 1000)//关注
					return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_FOLLOW : MESSAGE_TYPE_SENT_FOLLOW;
				break;
			} catch (EaseMobException e) {
				return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
						: MESSAGE_TYPE_SENT_TXT;
			}
		case IMAGE:
			return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE
					: MESSAGE_TYPE_SENT_IMAGE;
		case VOICE:
			return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE
					: MESSAGE_TYPE_SENT_VOICE;
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		// Must be greater than the largest view type code, 11, or the adapter framework rejects
		// the type values.
		return 12;
	}
	/**
	 * Inflates with a null parent, so the layout's root layout parameters are not applied; the
	 * plain text and sent switch types reach the default branch.
	 */
	protected View createViewByMessage(EMMessage message, int position) {
		View view;
		switch (getItemViewType(position)) {
		case MESSAGE_TYPE_RECV_IMAGE:
			view = inflater.inflate(R.layout.row_received_picture, null);
			break;
		case MESSAGE_TYPE_SENT_IMAGE:
			view = inflater.inflate(R.layout.row_sent_picture, null);
			break;
		case MESSAGE_TYPE_RECV_SWITCH:
			view = inflater.inflate(R.layout.item_chat_switch,null);
			break;
		case MESSAGE_TYPE_RECV_REQUIRE:
			view = inflater.inflate(R.layout.item_chat_recv_requirement,null);
			break;
		case MESSAGE_TYPE_RECV_FOLLOW:
			view = inflater.inflate(R.layout.item_chat_follow, null);
			break;
		case MESSAGE_TYPE_SENT_FOLLOW:
			view = inflater.inflate(R.layout.layout_msg_empty, null);
			break;
		case MESSAGE_TYPE_SENT_REQUIRE:
			view = inflater.inflate(R.layout.item_chat_sent_requirement, null);
			break;
		case MESSAGE_TYPE_SENT_VOICE:
			view = inflater.inflate(R.layout.row_sent_voice, null);
			break;
		case MESSAGE_TYPE_RECV_VOICE:
			view = inflater.inflate(R.layout.row_received_voice, null);
			break;
		// Besides the two text types, MESSAGE_TYPE_SENT_SWITCH also lands here and gets the sent
		// text layout, matching the TextHolder that ViewHolders builds for it.
		default:
			view = message.direct == Direct.RECEIVE
					? inflater.inflate(R.layout.row_received_message,null)
					: inflater.inflate(R.layout.row_sent_message, null);
			break;
		}
		return view;
	}

	
	/**
	 * Lets code on a background thread refresh the list; notifyDataSetChanged has to run on the UI
	 * thread.
	 */
	protected void notiOnMain() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Length is in seconds: 60 or more gives voice_max, under 5 gives voice_min, otherwise
	 * voice_min + (length/60)*(voice_max-voice_min). With min 240 and max 540, 30 s gives 240 +
	 * 0.5*300 = 390 pixels.
	 */
	protected int getViewLength(float length) {
		int width;
		if(length >= 60){
			width = voice_max;
		}else if(length < 5){
			width = voice_min;
		}else{
			float ratio = length/60;
			int psub = voice_max - voice_min;
			width = voice_min + (int) (ratio*psub);
		}
		return width;
	}
	
	protected void handleVoiceMessage(final EMMessage message,ViewHolders holdersWrap) {
		VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
		final VoiceHolder holder = (VoiceHolder) holdersWrap.contentHolder;
		holder.tv_length.setText(voiceBody.getLength() + "\"");
		// The bubble width grows with the clip length, so longer clips show wider rows.
		holder.rl_voice.setLayoutParams(new LinearLayout.LayoutParams(getViewLength(voiceBody.getLength()), LinearLayout.LayoutParams.WRAP_CONTENT));
		holder.rl_voice.setOnClickListener(new VoicePlayClickListener(message, holder.iv_voice,
				holder.iv_unread_voice, BaseMessageAdapter.this, activity, username));
		// Rows are recycled, so the play animation is started again whenever the row being bound
		// belongs to the message that ChatActivity is currently playing.
		if (((ChatActivity) activity).playMsgId != null
				&& ((ChatActivity) activity).playMsgId.equals(message.getMsgId())
				&& VoicePlayClickListener.isPlaying) {
			if (message.direct == Direct.RECEIVE) {
				holder.iv_voice.setImageResource(R.drawable.voice_from_icon);
			} else {
				holder.iv_voice.setImageResource(R.drawable.voice_to_icon);
			}
			// This cast only works if voice_from_icon and voice_to_icon are animation drawables;
			// the static playing icons are used otherwise.
			AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv_voice
					.getDrawable();
			voiceAnimation.start();
		} else {
			if (message.direct == Direct.RECEIVE) {
				holder.iv_voice.setImageResource(R.drawable.chatfrom_voice_playing);
			} else {
				holder.iv_voice.setImageResource(R.drawable.chatto_voice_playing);
			}

		}

		// Received voice: the unread dot follows isListened, and the file download depends on the
		// status.
		if (message.direct == Direct.RECEIVE) {
			if (message.isListened()) {
				// 隐藏自己未播放这条语音消息的标志
				holder.iv_unread_voice.setVisibility(View.INVISIBLE);
			} else {
				holder.iv_unread_voice.setVisibility(View.VISIBLE);
			}
			EMMessage.Status status = message.status;
			// CREATE means the audio has not been fetched yet, so a fetch is started; the status
			// then changes and a later bind takes one of the other branches.
			if (status == EMMessage.Status.CREATE) {
				EMChatManager.getInstance().asyncFetchMessage(message);
			} else if (status == EMMessage.Status.INPROGRESS) {
				// While downloading, a callback hides the spinner and refreshes the list on
				// success; on error it only hides the spinner, leaving the status unchanged.
				holder.pb_sending.setVisibility(View.VISIBLE);
				((FileMessageBody) message.getBody())
						.setDownloadCallback(new EMCallBack() {

							@Override
							public void onSuccess() {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										holder.pb_sending.setVisibility(View.INVISIBLE);
										
										notifyDataSetChanged();
									}
								});

							}

							@Override
							public void onError(int code, String message) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										holder.pb_sending.setVisibility(View.INVISIBLE);
									}
								});
							}

							@Override
							public void onProgress(int progress, String status) {
							}

						});
			} else {
				holder.pb_sending.setVisibility(View.INVISIBLE);
			}
			// Received voice rows stop here; the code below only applies to messages this user
			// sent.
			return;
		}

		// from here on, deal with send voice msg
		switch (message.status) {
		case SUCCESS:
			holder.pb_sending.setVisibility(View.GONE);
			holder.ll_fail.setVisibility(View.GONE);

			break;
		case FAIL:
			holder.pb_sending.setVisibility(View.GONE);
			holder.ll_fail.setVisibility(View.VISIBLE);
			break;
		case INPROGRESS:
			holder.pb_sending.setVisibility(View.VISIBLE);
			holder.ll_fail.setVisibility(View.GONE);
			break;
		// Any status other than SUCCESS, FAIL or INPROGRESS, such as a fresh CREATE, starts the
		// actual send from here.
		default:
			sendMsgInBackground(message, holder);
		}

	
	}

	/**
	 * Text is run through SmileUtils so emoticon codes show as images; position is kept for the
	 * long-click copy callback.
	 */
	protected void handleTextMessage(EMMessage message,ViewHolders holdersWrap,final int position) {
		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		Spannable span = SmileUtils.getSmiledText(mContext, txtBody.getMessage());
		final TextHolder holder = (TextHolder) holdersWrap.contentHolder;
		holder.tv_chatcontent.setText(span, BufferType.SPANNABLE);
		// A long press asks the callBack to copy the message at this position with
		// ChatActivity.RESULT_CODE_COPY; returning true consumes the event.
		holder.tv_chatcontent.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				callBack.onSuccess(position, ChatActivity.RESULT_CODE_COPY);
				return true;
			}
		});
		if (message.direct == Direct.SEND) { 
			switch (message.status) {
			case SUCCESS: // 发送成功
				holder.pb_sending.setVisibility(View.GONE);
				holder.ll_fail.setVisibility(View.GONE);
				break;
			case FAIL: // 发送失败
				holder.pb_sending.setVisibility(View.GONE);
				holder.ll_fail.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				// With no network an in-progress send is marked FAIL and the method runs again;
				// since the status is now FAIL, the second pass shows the fail marker and does not
				// recurse further.
				if(!NetUtils.isNetConnected(mContext)){
					message.status = Status.FAIL;
					handleTextMessage(message,holdersWrap,position);
				}else{
					holder.pb_sending.setVisibility(View.VISIBLE);
					holder.ll_fail.setVisibility(View.GONE);
				}
				break;
			default:
				sendMsgInBackground(message, holder);
			}
		} else {
			// Received rows show the sender as nick@unit; for example, nick "Li" and unit "Dept"
			// give "Li@Dept".
			if(contact != null && !TextUtils.isEmpty(contact.unit)){
				holder.tv_nick_unit.setVisibility(View.VISIBLE);
				holder.tv_nick_unit.setText(String.format("%s@%s",contact.nick,contact.unit));
			}else{
				holder.tv_nick_unit.setVisibility(View.GONE);
			}
		}

	}

	protected void handleImageMessage(final EMMessage message,ViewHolders holdersWrap) {
		
		final ImageHolder holder = (ImageHolder) holdersWrap.contentHolder;
		final ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
		// Display size comes from the sender's img_width and img_height attributes; if either is
		// missing the SDK throws and defaultShow is used.
		int[] show=null;
		try{
			int widthL = message.getIntAttribute("img_width");
			int heightL = message.getIntAttribute("img_height");
			show = getImageShowSize(widthL,heightL);
			// getImageShowSize returns null when either dimension is 0, and the height can round
			// to 0 for very wide images, for example 1000x1 at a width of 360 gives 360*1/1000 =
			// 0.
			if(show == null || show[1] == 0){
				show = defaultShow;
			}
		}catch (EaseMobException e) {
			show = defaultShow;
		}
		holder.iv_sendPicture.setLayoutParams(new RelativeLayout.LayoutParams(show[0], show[1]));
		if (message.direct == Direct.RECEIVE) {
			Status status = message.status;
			// A received image in CREATE has not been fetched, so a fetch is started; a later bind
			// shows the progress or the result.
			if (status == EMMessage.Status.CREATE) {
				EMChatManager.getInstance().asyncFetchMessage(message);
			} else if (status == EMMessage.Status.INPROGRESS) {
				// The download is only started again when a local path is already set; otherwise
				// just the progress callback is registered.
				showDownloadImageProgress(message, holder.loadHolder, !TextUtils.isEmpty(imgBody.getLocalUrl()));
			} else {
				// After the download, the full-size and thumbnail paths are derived from the
				// remote URLs, and the thumbnail is shown on the received background.
				if (imgBody.getLocalUrl() != null) {
					String remotePath = imgBody.getRemoteUrl();
					String filePath = CommonUtils.getImagePath(remotePath);
					String thumbRemoteUrl = imgBody.getThumbnailUrl();
					String thumbnailPath = CommonUtils.getThumbnailImagePath(thumbRemoteUrl);
					holder.loadHolder.hide();
					showImageView(thumbnailPath, holder.iv_sendPicture, filePath,
							imgBody.getRemoteUrl(), message,R.drawable.chatfrom_bg_normal, show);
				}
			}
			return;
		}
		String filePath = imgBody.getLocalUrl();
		// Passing a null remote directory means the local file is used; when the local file is
		// missing, IMAGE_DIR is passed instead so the image can be looked up elsewhere.
		if (filePath != null && new File(filePath).exists()) {
			showImageView(CommonUtils.getThumbnailImagePath(filePath), holder.iv_sendPicture, filePath,
					null, message,R.drawable.chatto_bg_normal, show);
		} else {
			showImageView(CommonUtils.getThumbnailImagePath(filePath), holder.iv_sendPicture, filePath,
					IMAGE_DIR, message,R.drawable.chatto_bg_normal, show);
		}

		switch (message.status) {
		case SUCCESS:
			holder.loadHolder.pb_download.setVisibility(View.GONE);
			holder.loadHolder.tv_percent.setVisibility(View.GONE);
			holder.ll_fail.setVisibility(View.GONE);
			break;
		case FAIL:
			holder.loadHolder.pb_download.setVisibility(View.GONE);
			holder.loadHolder.tv_percent.setVisibility(View.GONE);
			holder.ll_fail.setVisibility(View.VISIBLE);
			break;
		case INPROGRESS:	
			holder.loadHolder.pb_download.setVisibility(View.VISIBLE);
			holder.loadHolder.tv_percent.setVisibility(View.VISIBLE);
			holder.ll_fail.setVisibility(View.GONE);
			// Rebinding the same uploading message reuses its existing timer instead of adding
			// another one.
			if(!timers.containsKey(message.getMsgId())){
				final Timer timer = new Timer();
				timers.put(message.getMsgId(), timer);
				// Polls every 500 ms from the start, copying message.progress into the label until
				// the status becomes SUCCESS or FAIL, then cancels itself; the holder it updates
				// is the one captured on the first bind.
				timer.schedule(new TimerTask() {
					public void run() {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								holder.loadHolder.tv_percent.setText(message.progress + "%");
								if (message.status == Status.SUCCESS) {
									holder.loadHolder.pb_download.setVisibility(View.GONE);
									holder.loadHolder.tv_percent.setVisibility(View.GONE);
									timer.cancel();									
								} else if (message.status == Status.FAIL) {
									holder.loadHolder.pb_download.setVisibility(View.GONE);
									holder.loadHolder.tv_percent.setVisibility(View.GONE);
									holder.ll_fail.setVisibility(View.VISIBLE);
									Toast.makeText(activity,
											activity.getString(R.string.send_fail) + activity.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG).show();	
									timer.cancel();
								} 
		
							}
						});
					}
				}, 0, 500);	
			}
			break;
		// Statuses other than SUCCESS, FAIL or INPROGRESS mean the image has not been sent yet, so
		// the upload starts here.
		default:
			sendPictureMessage(message, holder);
		}

	}

	
	/**
	 * True when the local file exists, or else when either the original or the thumbnail path
	 * derived from the remote URLs exists; false only if all three are missing.
	 */
	protected boolean checkImgExist(ImageMessageBody imgBody) {
		String filePath = imgBody.getLocalUrl();
		if (!FileUtils.isFileExists(filePath)) {
			String remoteUrl = imgBody.getRemoteUrl();
			String localOriginalPath = CommonUtils.getImagePath(remoteUrl);
			String thumbRemoteUrl = imgBody.getThumbnailUrl();
			String localThumbPath = CommonUtils.getThumbnailImagePath(thumbRemoteUrl);
			if (!FileUtils.isFileExists(localOriginalPath) && !FileUtils.isFileExists(localThumbPath)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Resets the label to 0% and sends; progress, success and failure are each passed to the UI
	 * thread before the holder's views change.
	 */
	protected void sendPictureMessage(EMMessage message, final ImageHolder holder) {
		try {
			holder.loadHolder.pb_download.setVisibility(View.VISIBLE);
			holder.loadHolder.tv_percent.setVisibility(View.VISIBLE);
			holder.loadHolder.tv_percent.setText("0%");
			EMChatManager.getInstance().sendMessage(message,new EMCallBack() {
				
				@Override
				public void onSuccess() {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							holder.loadHolder.pb_download.setVisibility(View.GONE);
							holder.loadHolder.tv_percent.setVisibility(View.GONE);
						}
					});
				}
				
				@Override
				public void onError(int code, String error) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							holder.loadHolder.pb_download.setVisibility(View.GONE);
							holder.loadHolder.tv_percent.setVisibility(View.GONE);
							holder.ll_fail.setVisibility(View.VISIBLE);
							Toast.makeText(activity,
									activity.getString(R.string.send_fail) + activity.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG).show();	
						}
					});
				}
				
				@Override
				public void onProgress(final int progress, String status) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							holder.loadHolder.tv_percent.setText(progress + "%");
						}
					});
				}
			});
		} catch (Exception e1) {
			// If sendMessage throws, nothing more is done, so the spinner and the 0% label set
			// above stay visible.
			return;
		}
	}

	/**
	 * load image into image view
	 * 
	 * @param thumbernailPath
	 * @param iv
	 * @param localFullSizePath
	 * @return always true
	 */
	protected boolean showImageView(String thumbernailPath, ImageView iv, final String localFullSizePath,
			String remoteDir, final EMMessage message,int bg,int[] show) {
		final String remote = remoteDir;
		EMLog.d("###", "local = " + localFullSizePath + " remote: " + remote);
		// first check if the thumbnail image already loaded into cache
		Bitmap bitmap = null;
		try{
			// Any exception from the cache is treated like a cache miss and leads to the
			// asynchronous load below.
			bitmap = ImageCache.getInstance().get(thumbernailPath);
		}catch (Exception e) {
		}
		if (bitmap != null) {
			// thumbnail image is already loaded, reuse the drawable
			iv.setImageBitmap(bitmap);
			iv.setClickable(true);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showBigImage(message, localFullSizePath, remote);

				}
			});
			return true;
		} else {
			// On a cache miss LoadImageTask gets every argument needed to load and show the image,
			// including the background resource and display size.
			new LoadImageTask().execute(thumbernailPath, localFullSizePath, remote, message.getChatType(), iv, activity, message, bg, show);
			return true;
		}
	}

	/**
	 * Opens ViewImgAct with a file URI when the full-size image exists locally; otherwise it
	 * passes the body's secret and the remote path so the viewer can fetch it.
	 */
	private void showBigImage(EMMessage message, String localFullSizePath, String remoteUrl) {
		Intent intent = new Intent(activity, ViewImgAct.class);
		if (!TextUtils.isEmpty(localFullSizePath) && new File(localFullSizePath).exists()) {
			Uri uri = Uri.fromFile(new File(localFullSizePath));
			intent.putExtra("url", uri.toString());
		} else {
			ImageMessageBody body = (ImageMessageBody) message.getBody();
			intent.putExtra("secret", body.getSecret());
			intent.putExtra("remotepath", remoteUrl);
		}
		// Opening a received one-to-one image sends a read ack once; isAcked stops repeat acks,
		// and a failed ack is ignored so the viewer still opens.
		if(
		   message != null 
		&& message.direct == EMMessage.Direct.RECEIVE 
		&& !message.isAcked
		&& message.getChatType() != ChatType.GroupChat) {
	       try {
	           EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
	           message.isAcked = true;
	       } catch (Exception e) {
	       }
	    }
		activity.startActivity(intent);

	}


	/**
	 * Success and error both go to updateSendedView, which chooses what to show from
	 * message.status; the holder must override getProgressBar, as TextHolder and VoiceHolder do.
	 */
	public void sendMsgInBackground(final EMMessage message,final HeadHolder holder) {
		EMChatManager.getInstance().sendMessage(message,new EMCallBack() {
			
			@Override
			public void onSuccess() {
				updateSendedView(message, holder);
			}
			
			@Override
			public void onError(int code, String error) {
				updateSendedView(message, holder);
			}
			
			@Override
			public void onProgress(int progress, String status) {}
		});
	}
	
	/**
	 * Shows 0% and the spinner, then registers a download callback; load decides whether a new
	 * fetch is started as well.
	 */
	private void showDownloadImageProgress(final EMMessage message, final LoadHolder holder, boolean load) {
		final FileMessageBody msgbody = (FileMessageBody) message.getBody();
		final TextView tv = holder.tv_percent;
		final ProgressBar pb = holder.pb_download;
		tv.setText("0%");
		pb.setVisibility(View.VISIBLE);
		tv.setVisibility(View.VISIBLE);

		msgbody.setDownloadCallback(new EMCallBack() {

			@Override
			public void onSuccess() {
				// The fileloading attribute is cleared on both success and error, paired with the
				// set to true before asyncLoadImg below.
				message.setAttribute(Constants.Message.fileloading, false);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (message.getType() == Type.IMAGE) {
							pb.setVisibility(View.GONE);
							tv.setVisibility(View.GONE);
						}
						message.status = EMMessage.Status.SUCCESS;
						notifyDataSetChanged();
					}
				});

			}

			@Override
			public void onError(int code, String errormessage) {
				message.setAttribute(Constants.Message.fileloading, false);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (message.getType() == Type.IMAGE) {
							pb.setVisibility(View.GONE);
							tv.setVisibility(View.GONE);
						}
						// A failed download marks only received messages FAIL; a sent message is
						// set to SUCCESS. This branch does not refresh the list.
						if (EMMessage.Direct.SEND == message.direct) {
							message.status = EMMessage.Status.SUCCESS;
						} else {
							message.status = EMMessage.Status.FAIL;
						}
					}
				});

			}

			@Override
			public void onProgress(final int progress, String status) {
				if (message.getType() == Type.IMAGE) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							tv.setText(progress + "%");

						}
					});

				}
			}
		});
		// The callback is registered before the fetch starts, so early progress and completion
		// events reach it.
		if (load) {
			message.setAttribute(Constants.Message.fileloading, true);
			asyncLoadImg(message);
		}

	}

	  /**
	   * Runs asyncFetchMessage on an AsyncTask background thread; completion is reported through
	   * the download callback, not onPostExecute.
	   */
	  private void asyncLoadImg(final EMMessage message) {
	       new AsyncTask<Void, Void, Void>() {

	           @Override
	           protected Void doInBackground(Void... params) {
	               EMChatManager.getInstance().asyncFetchMessage(message);
	               return null;
	           }

	           @Override
	           protected void onPostExecute(Void result) {
	           }

	       }.execute();
	   }
	
	/**
	 * Wraps the image row's download spinner and percent label so they can be shown and hidden
	 * together.
	 */
	public static class LoadHolder{
		public ProgressBar pb_download;
		public TextView tv_percent;
		public LoadHolder(View view) {
			pb_download = (ProgressBar) view.findViewById(R.id.pb_download);
			tv_percent = (TextView) view.findViewById(R.id.tv_percent);
		}
		public void hide(){
			pb_download.setVisibility(View.GONE);
			tv_percent.setVisibility(View.GONE);
		}
	}
	/**
	 * Must run with a holder whose getProgressBar is not null; the list is refreshed after every
	 * outcome, including statuses matched by no branch.
	 */
	private void updateSendedView(final EMMessage message, final HeadHolder holder) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// send success
				if (message.status == Status.SUCCESS) {
					holder.getProgressBar().setVisibility(View.GONE);
					holder.ll_fail.setVisibility(View.GONE);
				} else if (message.status == Status.FAIL) {
					holder.getProgressBar().setVisibility(View.GONE);
					holder.ll_fail.setVisibility(View.VISIBLE);
					Toast.makeText(activity, activity.getString(R.string.send_fail) + activity.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG).show();
		
				} else if (message.status == Status.INPROGRESS) {
					holder.ll_fail.setVisibility(View.GONE);
					holder.getProgressBar().setVisibility(View.VISIBLE);
				} 
				// Refreshing after the update lets other rows showing the same message redraw from
				// its new status.
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Per-row holder: the timestamp and network tip views common to all layouts, plus a content
	 * holder chosen by view type.
	 */
	public static class ViewHolders{
		public TextView timestamp;
		public TextView tv_net_tip;
		public ContentHolder contentHolder;
		
		public ViewHolders(View view,int type){
			timestamp = (TextView) view.findViewById(R.id.timestamp);
			tv_net_tip = (TextView) view.findViewById(R.id.tv_net_tip);
			// A type with no case here, such as MESSAGE_TYPE_SENT_FOLLOW, leaves contentHolder
			// null, so setData must not be called for those rows.
			switch(type){
			case MESSAGE_TYPE_RECV_TXT:
			case MESSAGE_TYPE_SENT_TXT:
			case MESSAGE_TYPE_SENT_SWITCH:
				contentHolder = new TextHolder(view);
				break;
			case MESSAGE_TYPE_RECV_IMAGE:
			case MESSAGE_TYPE_SENT_IMAGE:
				contentHolder = new ImageHolder(view);
				break;
			case MESSAGE_TYPE_SENT_VOICE:
			case MESSAGE_TYPE_RECV_VOICE:
				contentHolder = new VoiceHolder(view);
				break;
			case MESSAGE_TYPE_RECV_REQUIRE:
				contentHolder = new RequireHolder(view);
				break;
			case MESSAGE_TYPE_SENT_REQUIRE:
				contentHolder = new SendRequireHolder(view);
				break;
			case MESSAGE_TYPE_RECV_FOLLOW:
				contentHolder = new FollowHolder(view);
				break;
			case MESSAGE_TYPE_RECV_SWITCH:
				contentHolder = new SwitchHolder(view);
				break;
		}
	 }
		public void setData(EMMessage msg){
			contentHolder.setData(msg);
		}
	}
	
	/**
	 * Base content holder; it keeps the bound message so click listeners read whichever message
	 * the recycled row currently shows.
	 */
	public static class ContentHolder{
		protected EMMessage message;
		protected Context mContext;
		public ContentHolder(View view){
			mContext = view.getContext();
		}
		public void setData(EMMessage msg){
			this.message = msg;
		}
		
		public View getReSendView(){
			return null;
		}
	}
	
	/**
	 * Adds avatar, nick and fail views; ll_fail is left for subclasses to find, and getProgressBar
	 * returns null unless a subclass overrides it.
	 */
	public static class HeadHolder extends ContentHolder{
		public WebImageView iv_avatar;
		public TextView tv_nick_unit;
		public LinearLayout ll_fail;
		public HeadHolder(View view){
			super(view);
			iv_avatar = (WebImageView) view.findViewById(R.id.iv_avatar);
			tv_nick_unit = (TextView) view.findViewById(R.id.tv_nick_unit);
		}
		@Override
		public void setData(EMMessage msg){
			super.setData(msg);
		}
		public ProgressBar getProgressBar(){
			return null;
		}
	}
	
	/**
	 * Text row holder; its avatar opens the user detail page for the sender, using the sender id
	 * with "user" removed for received messages and the current user's id for sent ones.
	 */
	public static class TextHolder extends HeadHolder{
		public TextView tv_chatcontent;
		public ProgressBar pb_sending;
		public TextHolder(View view){
			super(view);
			pb_sending = (ProgressBar) view.findViewById(R.id.pb_sending);
			ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
			tv_chatcontent = (TextView) view.findViewById(R.id.tv_chatcontent);
			tv_nick_unit = (TextView) view.findViewById(R.id.tv_nick_unit);
			iv_avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The direction is read when the click happens, from the message set by the
					// latest setData.
					if (message.direct == EMMessage.Direct.RECEIVE) {//接收
						FiccToAct.toActById(v.getContext(), UserDetailAct.class,
								message.getFrom().replace("user", ""));
					}else{//发送
						FiccToAct.toActById(v.getContext(), UserDetailAct.class,
								UserManager.getUserId());
					}
				}
			});
		}
		@Override
		public ProgressBar getProgressBar() {
			return pb_sending;
		}
		@Override
		public View getReSendView() {
			return ll_fail;
		}
	}
	
	/**
	 * Image row holder; it exposes ll_fail as its resend view but keeps the null progress bar from
	 * HeadHolder.
	 */
	public static class ImageHolder extends HeadHolder{
		public LoadHolder loadHolder;
		public WebImageView iv_sendPicture; 
		public RelativeLayout rl_picture;
		public ImageHolder(View view){
			super(view);
			loadHolder = new LoadHolder(view);
			ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
			iv_sendPicture = (WebImageView) view.findViewById(R.id.iv_sendPicture);
			rl_picture = (RelativeLayout) view.findViewById(R.id.rl_picture);
		}
		@Override
		public void setData(EMMessage message){
			super.setData(message);
		}
		@Override
		public View getReSendView() {
			return ll_fail;
		}
	}
	
	/**
	 * Voice row holder; it supplies its own pb_sending through getProgressBar, so
	 * sendMsgInBackground can update it.
	 */
	public static class VoiceHolder extends HeadHolder{
		public ProgressBar pb_sending;
		public ImageView iv_voice;
		public TextView tv_length;
		public ImageView iv_unread_voice;
		public RelativeLayout rl_voice;
		public VoiceHolder(View view){
			super(view);
			tv_length = (TextView) view.findViewById(R.id.tv_length);
			iv_voice = (ImageView) view.findViewById(R.id.iv_voice);
			iv_unread_voice = (ImageView) view.findViewById(R.id.iv_unread_voice);
			pb_sending = (ProgressBar) view.findViewById(R.id.pb_sending);
			ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
			rl_voice = (RelativeLayout) view.findViewById(R.id.rl_voice);
		}
		@Override
		public ProgressBar getProgressBar() {
			return pb_sending;
		}
	}
	
	/**
	 * Requirement row holder; a tap anywhere on the row opens RequirementAct with the message's
	 * "nid" attribute, and does nothing if that attribute is missing.
	 */
	public static class RequireHolder extends ContentHolder{
		public TextView tv_content;
		public WebImageView iv_avatar;
		public RequireHolder(View view){
			super(view);
			tv_content = (TextView) view.findViewById(R.id.tv_content);
			iv_avatar = (WebImageView) view.findViewById(R.id.iv_avatar);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						String nid = message.getStringAttribute("nid");
						FiccToAct.toActById(v.getContext(), RequirementAct.class, nid);
					} catch (EaseMobException e) {
					}
				}
			});
		}
	}
	
	/**
	 * Sent requirement row: the same views and row click as RequireHolder, plus send and cancel
	 * labels.
	 */
	public static class SendRequireHolder extends RequireHolder{
		public TextView tv_send;
		public TextView tv_cancel;
		public SendRequireHolder(View view){
			super(view);
			tv_send = (TextView) view.findViewById(R.id.tv_send);
			tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		}
	}
	
	/**
	 * Follow row holder; it only looks up its views and adds no listeners.
	 */
	public static class FollowHolder extends HeadHolder{
		public TextView tv_follow;
		public ActionButton ab_follow;
		public FollowHolder(View view){
			super(view);
			tv_follow = (TextView) view.findViewById(R.id.tv_follow);
			ab_follow = (ActionButton) view.findViewById(R.id.ab_follow);
		}
	}
	
	/**
	 * Received switch row holder; it adds title, status and agree/refuse views and the same avatar
	 * navigation as TextHolder.
	 */
	public static class SwitchHolder extends HeadHolder{
		public TextView tv_title;
		public TextView tv_status;
		public TextView tv_agree;
		public TextView tv_refuse;
		public SwitchHolder(View view){
			super(view);
			tv_status = (TextView) view.findViewById(R.id.tv_status);
			tv_agree = (TextView) view.findViewById(R.id.tv_agree);
			tv_refuse = (TextView) view.findViewById(R.id.tv_refuse);
			tv_title = (TextView) view.findViewById(R.id.tv_title);
			iv_avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (message.direct == EMMessage.Direct.RECEIVE) {//接收
						FiccToAct.toActById(v.getContext(), UserDetailAct.class,
								message.getFrom().replace("user", ""));
					}else{//发送
						FiccToAct.toActById(v.getContext(), UserDetailAct.class,
								UserManager.getUserId());
					}
				}
			});
		}
	}
	
	/**
	 * Width is a third of screenWH[0], and the height keeps the aspect ratio in integer math; with
	 * 1080 and an 800x600 image this gives 360 by 360*600/800 = 270. It returns null if either
	 * input is 0.
	 */
	private int[] getImageShowSize(int w,int h){
		int[] show = null;
		if(w != 0 && h != 0){
			show= new int[2];
			show[0] = screenWH[0]/3; 
			show[1] = (show[0]*h)/w;
		}
		return show;
	}
}
