package com.allaren.ficc.easemob;

import android.content.Context;
import android.os.Environment;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.PathUtil;

/**
 * Chat file paths and message summaries. A picture's local copy is the chat image folder plus
 * the last "/" segment of its url (as ViewImgAct names downloads); its thumbnail is the same name
 * with a "th" prefix in that folder.
 */
public class CommonUtils {

	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The local copy of the picture at remoteUrl; null for a null url. */
	public static String getImagePath(String remoteUrl) {
		if (remoteUrl == null) {
			return null;
		}
		return PathUtil.getInstance().getImagePath() + "/" + fileName(remoteUrl);
	}

	/** The thumbnail of the picture at imagePath (a local path or a url); null for null. */
	public static String getThumbnailImagePath(String imagePath) {
		if (imagePath == null) {
			return null;
		}
		return PathUtil.getInstance().getImagePath() + "/th" + fileName(imagePath);
	}

	/** One line for a message in lists and notifications: its text, or its kind in brackets. */
	public static String getMessageDigest(EMMessage message, Context context) {
		switch (message.getType()) {
			case TXT:
				return ((TextMessageBody) message.getBody()).getMessage();
			case IMAGE:
				return "[图片]";
			case VOICE:
				return "[语音]";
			case LOCATION:
				return "[位置]";
			case VIDEO:
				return "[视频]";
			case FILE:
				return "[文件]";
			default:
				return "";
		}
	}

	private static String fileName(String path) {
		return path.substring(path.lastIndexOf("/") + 1);
	}
}
