// Stand-in for the Easemob IM SDK (com.easemob.chat): a text body of the in-memory IM
// replacement. Not the maker's code.
package com.easemob.chat;

import android.os.Parcel;

public class TextMessageBody extends MessageBody {

    static final String KIND = "txt";

    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    MessageBody copyForReceiver() {
        return new TextMessageBody(message);
    }

    @Override
    void write(Parcel out) {
        out.writeString(KIND);
        out.writeString(message);
    }
}
