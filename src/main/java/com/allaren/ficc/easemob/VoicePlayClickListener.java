package com.allaren.ficc.easemob;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.allaren.ficc.R;

import java.io.File;

/**
 * Plays a voice message with MediaPlayer when its bubble is tapped. One message plays at a time:
 * currentPlayListener and isPlaying name it, and ChatActivity.playMsgId holds its id so the
 * adapters draw its animated icon. Tapping the playing message stops it. While playable is false
 * (during a recording) taps are ignored. A received voice whose file is not fetched yet is
 * fetched instead; the first playing marks it listened and acknowledges a one-to-one message as
 * read.
 */
public class VoicePlayClickListener implements View.OnClickListener {

	public static VoicePlayClickListener currentPlayListener;
	public static boolean isPlaying;
	public static boolean playable = true;

	private final EMMessage message;
	private final ImageView voiceIconView;
	private final ImageView unreadIconView;
	private final BaseAdapter adapter;
	private final Activity activity;
	private MediaPlayer mediaPlayer;

	public VoicePlayClickListener(EMMessage message, ImageView voiceIconView, ImageView unreadIconView,
			BaseAdapter adapter, Activity activity, String username) {
		this.message = message;
		this.voiceIconView = voiceIconView;
		this.unreadIconView = unreadIconView;
		this.adapter = adapter;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!playable) {
			return;
		}
		if (isPlaying && currentPlayListener != null) {
			boolean same = message.getMsgId().equals(playingId());
			currentPlayListener.stopPlayVoice();
			if (same) {
				return;
			}
		}
		String path = ((VoiceMessageBody) message.getBody()).getLocalUrl();
		if (path != null && new File(path).isFile()) {
			playVoice(path);
		} else if (message.direct == EMMessage.Direct.RECEIVE) {
			if (message.status != EMMessage.Status.INPROGRESS) {
				EMChatManager.getInstance().asyncFetchMessage(message);
			}
			Toast.makeText(activity, "正在下载语音，稍后点击", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "语音文件不存在", Toast.LENGTH_SHORT).show();
		}
	}

	private void playVoice(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			player.release();
			Toast.makeText(activity, "语音播放失败", Toast.LENGTH_SHORT).show();
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayVoice();
			}
		});
		mediaPlayer = player;
		currentPlayListener = this;
		isPlaying = true;
		setPlayingId(message.getMsgId());
		player.start();

		voiceIconView.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.drawable.voice_from_icon : R.drawable.voice_to_icon);
		Drawable icon = voiceIconView.getDrawable();
		if (icon instanceof AnimationDrawable) {
			((AnimationDrawable) icon).start();
		}

		if (message.direct == EMMessage.Direct.RECEIVE) {
			if (!message.isListened()) {
				message.setListened(true);
				if (unreadIconView != null) {
					unreadIconView.setVisibility(View.INVISIBLE);
				}
			}
			if (!message.isAcked && message.getChatType() == EMMessage.ChatType.Chat) {
				try {
					EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
					message.isAcked = true;
				} catch (Exception e) {
				}
			}
		}
	}

	/** Stops the playing and frees the player; the icon is drawn again by the adapter later. */
	public void release() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		Drawable icon = voiceIconView.getDrawable();
		if (icon instanceof AnimationDrawable) {
			((AnimationDrawable) icon).stop();
		}
		isPlaying = false;
		setPlayingId(null);
	}

	/** Stops the playing, puts the still icon back and redraws the list. */
	public void stopPlayVoice() {
		release();
		voiceIconView.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.drawable.chatfrom_voice_playing : R.drawable.chatto_voice_playing);
		adapter.notifyDataSetChanged();
	}

	private String playingId() {
		return activity instanceof ChatActivity ? ((ChatActivity) activity).playMsgId : null;
	}

	private void setPlayingId(String msgId) {
		if (activity instanceof ChatActivity) {
			((ChatActivity) activity).playMsgId = msgId;
		}
	}
}
