// Stand-in for the Easemob IM SDK (com.easemob.chat): the base of the message bodies of the
// in-memory IM replacement. Not the maker's code.
package com.easemob.chat;

import android.os.Parcel;

public abstract class MessageBody {

    /** The body that the receiver's copy of a sent message carries. */
    abstract MessageBody copyForReceiver();

    /** Writes a kind tag and the fields; read back by {@link #read(Parcel)}. */
    abstract void write(Parcel out);

    static MessageBody read(Parcel in) {
        String kind = in.readString();
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case TextMessageBody.KIND:
                return new TextMessageBody(in.readString());
            case CmdMessageBody.KIND:
                return new CmdMessageBody(in.readString());
            case LocationMessageBody.KIND:
                return new LocationMessageBody(in.readString(), in.readDouble(), in.readDouble());
            case ImageMessageBody.KIND: {
                ImageMessageBody body = new ImageMessageBody();
                body.readFileFields(in);
                body.setThumbnailUrl(in.readString());
                body.setThumbnailSecret(in.readString());
                return body;
            }
            case VoiceMessageBody.KIND: {
                VoiceMessageBody body = new VoiceMessageBody(in.readInt());
                body.readFileFields(in);
                return body;
            }
            default:
                throw new IllegalArgumentException("unknown message body " + kind);
        }
    }
}
