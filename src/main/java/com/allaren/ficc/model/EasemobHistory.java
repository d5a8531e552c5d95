/*
 * Turns one chat-history record into an EMMessage that can be put into an EMConversation. parse
 * first asks checkAlreadyExeist whether the conversation already holds a message with the record's
 * msg_id. It then picks the message type and direction from msg_type and from, builds the matching
 * body, and hands it to combineMessage, which fills in the ids, time, ext attributes and read
 * state shared by every type. Text uses only the top-level fields, while location, voice and image
 * read the first map in rawdata.payload.bodies. Any exception inside parse is caught and printed,
 * and parse then returns null.
 */
package com.allaren.ficc.model;

import android.text.TextUtils;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.Status;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.easemob.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EasemobHistory {

	private static final String TAG = "EasemobHistory";
	/**
	 * Nested raw record; only its payload is read by this class, and text messages do not need it
	 * at all.
	 */
	EasemobRawdata rawdata;
	/**
	 * Package-private like the fields below, so only code in this package can fill them; outside
	 * code sees them through the getters.
	 */
	String msg_id;
	String from;
	String to;
	String msg_type;
	String msg_text;
	/**
	 * Seconds: combineMessage multiplies by 1000, so a send_time of 1500 becomes a message time of
	 * 1500000.
	 */
	long send_time;
	EMMessage emMessage;
	public String getMsg_id() {
		return msg_id;
	}
	
	public String getFrom() {
		return from==null ? "" : from;
	}
	
	public String getTo() {
		return to==null ? "" : to;
	}
	
	public String getMsg_text() {
		return msg_text==null ? "" : msg_text;
	}
	
	public String getMsg_type() {
		return msg_type==null ? "" : msg_type;
	}
	
	/**
	 * Held only through this getter and setEmMessage; parse neither reads nor sets it.
	 */
	public EMMessage getEmMessage() {
		return emMessage;
	}
	
	public void setEmMessage(EMMessage message) {
		emMessage = message;
	}
	
	/**
	 * Returns null when the message already exists, when msg_type is none of txt, loc, audio or
	 * img, or when reading the record throws; otherwise it returns the filled message. A sender
	 * equal to currentEasemobUserName yields an outgoing message, any other sender an incoming
	 * one.
	 */
	public static EMMessage parse(EasemobHistory history,EMConversation conversation,String currentEasemobUserName) {
		EMMessage result = null;
		
		// Skipping known ids means a record already in the conversation is never built a second
		// time.
		if (checkAlreadyExeist(currentEasemobUserName,history,conversation)) {
			return null;
		}
		
		try {
			
			if (history.getMsg_type().equals("txt")) {
				//文本消息
				EMMessage msg = null;
				if (currentEasemobUserName.equals(history.getFrom())) {
					msg = EMMessage.createSendMessage(Type.TXT);
				} else {
					msg = EMMessage.createReceiveMessage(Type.TXT);
				}
				msg.status = Status.SUCCESS;
				TextMessageBody body = new TextMessageBody(history.getMsg_text());
				result = combineMessage(history, msg, body);
					
			} else if (history.getMsg_type().equals("loc")) {
				//位置消息
				EMMessage msg = null;
				if (currentEasemobUserName.equals(history.getFrom())) {
					msg = EMMessage.createSendMessage(Type.LOCATION);
				} else {
					msg = EMMessage.createReceiveMessage(Type.LOCATION);
				}
				msg.status = Status.SUCCESS;
				// The casts expect addr to be a String and lat and lng to be Doubles; a missing
				// key or another number type throws and is caught below, leaving result null.
				LocationMessageBody locBody = new LocationMessageBody((String)history.rawdata.payload.bodies.get(0).get("addr"),(Double)history.rawdata.payload.bodies.get(0).get("lat"),(Double)history.rawdata.payload.bodies.get(0).get("lng"));
				result = combineMessage(history, msg, locBody);
				
			} else if (history.getMsg_type().equals("audio")) {
				//音频消息
				EMMessage msg = null;
				if (currentEasemobUserName.equals(history.getFrom())) {
					msg = EMMessage.createSendMessage(Type.VOICE);
				} else {
					msg = EMMessage.createReceiveMessage(Type.VOICE);
				}
				msg.status = Status.SUCCESS;
				
				String filename = (String)history.rawdata.payload.bodies.get(0).get("filename");
				// The int cast below truncates the length, so 3.7 becomes 3.
				double length = (Double)history.rawdata.payload.bodies.get(0).get("length");
				String url = (String)history.rawdata.payload.bodies.get(0).get("url");
				String secret = (String)history.rawdata.payload.bodies.get(0).get("secret");
				VoiceMessageBody voiceBody = new VoiceMessageBody(new File(""), (int)length);
				voiceBody.setSecret(secret);
				voiceBody.setLocalUrl("");
				voiceBody.setRemoteUrl(url);
				voiceBody.setFileName(filename);
				result = combineMessage(history, msg, voiceBody);
				if(null != result)
				{
					// Marks the restored voice message as already played.
					result.setListened(true);
				}
				
			} else if (history.getMsg_type().equals("img")) {
				EMMessage msg = null;
				if (currentEasemobUserName.equals(history.getFrom())) {
					msg = EMMessage.createSendMessage(Type.IMAGE);
					// Outgoing images start as SUCCESS, incoming ones as INPROGRESS.
					msg.status = Status.SUCCESS;
				} else {
					msg = EMMessage.createReceiveMessage(Type.IMAGE);
					msg.status = Status.INPROGRESS;
				}
				String url = (String)history.rawdata.payload.bodies.get(0).get("url");
				String filename = (String)history.rawdata.payload.bodies.get(0).get("filename");
				String thumb = (String)history.rawdata.payload.bodies.get(0).get("thumb");
				String secret = (String)history.rawdata.payload.bodies.get(0).get("secret");
				String thumb_secret = (String)history.rawdata.payload.bodies.get(0).get("thumb_secret");
				Map sizeMap = (Map)history.rawdata.payload.bodies.get(0).get("size");
				ImageMessageBody imgBody = new ImageMessageBody();
				imgBody.setFileName(filename);
				imgBody.setRemoteUrl(url);
				imgBody.setSecret(secret);
				
				//此处判断如果接口json数据有问题导致thumb为空的话，就把大图显示。
				if (TextUtils.isEmpty(thumb)) {
					thumb = url;
				}
				imgBody.setThumbnailUrl(thumb);
				imgBody.setThumbnailSecret(thumb_secret);
				
				imgBody.setLocalUrl(CommonUtils.getImagePath(url));
				result = combineMessage(history,msg,imgBody);
				// Only image messages get the msgfromServer attribute, set to true.
				result.setAttribute(Constants.Message.msgfromServer, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Tells parse whether to skip the record. A null history or conversation, or an empty user
	 * name, gives false without any lookup. A lookup that throws gives true, so a record that
	 * cannot be checked is skipped.
	 */
	private static boolean checkAlreadyExeist(String currentEasemobUserName,EasemobHistory history,EMConversation conversation) {
		if (null == history || TextUtils.isEmpty(currentEasemobUserName) || null == conversation) {
			return false;
		}
		EMMessage message;
		try {
			message = conversation.getMessage(history.getMsg_id(),false);
			if (null == message) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Mutates and returns the same msg that was passed in, after adding the body and copying to,
	 * from, msg_id and time from the history.
	 */
	public static EMMessage combineMessage(EasemobHistory history,EMMessage msg,MessageBody body) {
		msg.addBody(body);
		msg.setTo(history.getTo());
		msg.setFrom(history.getFrom());
		msg.setMsgId(history.getMsg_id());
		msg.setMsgTime(history.send_time*1000);
		if (history.rawdata != null && history.rawdata.payload!= null && history.rawdata.payload.ext != null) {
			Iterator iterator = history.rawdata.payload.ext.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Object, Object> item = (Map.Entry<Object, Object>) iterator.next();
				// Only String keys are copied. Each value is stored through toString, so a number
				// 5 becomes the attribute "5".
				if (item.getKey() instanceof String) {
					msg.setAttribute(item.getKey().toString(), item.getValue().toString());
				}
			}
		}
		
		// Messages rebuilt from history count as read.
		msg.setUnread(false);
		
		return msg;
	}
	
	/**
	 * A non-static inner class, so each instance needs an enclosing EasemobHistory.
	 */
	public class EasemobRawdata {
		String uuid;
		long created;
		String type;
		String to;
		String msg_id;
		String from;
		String chat_type;
		long timestamp;
		long modified;
		PayLoad payload;
	}
	
	public class PayLoad {
		/**
		 * parse reads only element 0; an empty list throws inside parse's try block, so parse
		 * returns null.
		 */
		List<HashMap<Object, Object>> bodies;
		HashMap<Object, Object> ext;	
	}
}
