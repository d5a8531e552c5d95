// Stand-in for the Easemob IM SDK (com.easemob.chat): a voice body (file and length in seconds)
// of the in-memory IM replacement. Not the maker's code.
package com.easemob.chat;

import android.os.Parcel;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {

    static final String KIND = "voice";

    private final int length;

    public VoiceMessageBody(File file, int length) {
        super(file.getAbsolutePath(), file.getName());
        this.length = length;
    }

    VoiceMessageBody(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    @Override
    MessageBody copyForReceiver() {
        VoiceMessageBody copy = new VoiceMessageBody(length);
        copyFileFieldsForReceiver(copy);
        return copy;
    }

    @Override
    void write(Parcel out) {
        out.writeString(KIND);
        out.writeInt(length);
        writeFileFields(out);
    }
}
