/*
 * Flattens a chat EMMessage into plain fields for upload. transform copies the sender, message id
 * and time, then fills type and the body fields according to the kind of message. It returns this,
 * so calls can be chained.
 */
package com.allaren.ficc.model;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;

import java.io.Serializable;

public class UploadMsgModel implements Serializable {
    public int aid;
    public long time;
    public String hxid;
    public String msgid;
    public int type;
    public String txt;
    public String url;
    public String filename;
    public String secret;

    public UploadMsgModel transform(String uid, EMMessage message) {
        // Throws NumberFormatException when uid is not a decimal integer.
        aid = Integer.parseInt(uid);
        time = message.getMsgTime();
        hxid = message.getFrom();
        msgid = message.getMsgId();

        // The codes are 0 for text, 1 for image and 2 for voice. Any other type leaves type, txt,
        // url, filename and secret as they were, which is 0 and null on a new instance.
        if (message.getType() == EMMessage.Type.TXT) {
            type = 0;
            TextMessageBody body = (TextMessageBody) message.getBody();
            txt = body.getMessage();
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            type = 1;
            ImageMessageBody body = (ImageMessageBody) message.getBody();
            url = body.getRemoteUrl();
            filename = body.getFileName();
            secret = body.getSecret();
        } else if (message.getType() == EMMessage.Type.VOICE) {
            type = 2;
            VoiceMessageBody body = (VoiceMessageBody) message.getBody();
            secret = body.getSecret();
            filename = body.getFileName();
            url = body.getRemoteUrl();
        }

        return this;
    }
}
