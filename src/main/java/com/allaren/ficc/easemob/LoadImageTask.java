package com.allaren.ficc.easemob;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.util.ImageUtils;
import com.allaren.ficc.act.ViewImgAct;

import java.io.File;

/**
 * Shows a chat picture that is not in ImageCache yet. Arguments, in order: thumbnail path, local
 * full-size path, remote path (for the viewer when there is no local file), chat type, the
 * ImageView, the Activity, the message, the picture shown when there is no file, and the {width,
 * height} to show. The thumbnail file is read if there is one, else the full-size file, scaled
 * down to that size; the result is cached under the thumbnail path and a tap opens ViewImgAct.
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {

	private String thumbnailPath;
	private String localFullSizePath;
	private String remotePath;
	private EMMessage.ChatType chatType;
	private ImageView imageView;
	private Activity activity;
	private EMMessage message;
	private int defaultRes;

	@Override
	protected Bitmap doInBackground(Object... args) {
		thumbnailPath = (String) args[0];
		localFullSizePath = (String) args[1];
		remotePath = (String) args[2];
		chatType = (EMMessage.ChatType) args[3];
		imageView = (ImageView) args[4];
		activity = (Activity) args[5];
		message = (EMMessage) args[6];
		defaultRes = (Integer) args[7];
		int[] size = (int[]) args[8];

		String source = null;
		if (thumbnailPath != null && new File(thumbnailPath).isFile()) {
			source = thumbnailPath;
		} else if (localFullSizePath != null && new File(localFullSizePath).isFile()) {
			source = localFullSizePath;
		}
		if (source == null) {
			return null;
		}
		return ImageUtils.decodeScaleImage(source, size[0], size[1]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			imageView.setImageResource(defaultRes);
			return;
		}
		imageView.setImageBitmap(bitmap);
		if (thumbnailPath != null) {
			ImageCache.getInstance().put(thumbnailPath, bitmap);
		}
		imageView.setClickable(true);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBigImage();
			}
		});
	}

	/**
	 * The local file as a file url if there is one, else the remote path and the body's secret.
	 * Opening a received one-to-one picture acknowledges it as read, once.
	 */
	private void showBigImage() {
		Intent intent = new Intent(activity, ViewImgAct.class);
		if (!TextUtils.isEmpty(localFullSizePath) && new File(localFullSizePath).exists()) {
			intent.putExtra("url", Uri.fromFile(new File(localFullSizePath)).toString());
		} else {
			intent.putExtra("secret", ((ImageMessageBody) message.getBody()).getSecret());
			intent.putExtra("remotepath", remotePath);
		}
		if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked && chatType != EMMessage.ChatType.GroupChat) {
			try {
				EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
				message.isAcked = true;
			} catch (Exception e) {
			}
		}
		activity.startActivity(intent);
	}
}
