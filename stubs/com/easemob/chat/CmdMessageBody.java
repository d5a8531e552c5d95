// Stand-in for the Easemob IM SDK (com.easemob.chat): a command body of the in-memory IM
// replacement. Command messages are delivered as EventNewCMDMessage and not kept in a
// conversation unless saveMessage keeps them. Not the maker's code.
package com.easemob.chat;

import android.os.Parcel;

public class CmdMessageBody extends MessageBody {

    static final String KIND = "cmd";

    private final String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }

    @Override
    MessageBody copyForReceiver() {
        return new CmdMessageBody(action);
    }

    @Override
    void write(Parcel out) {
        out.writeString(KIND);
        out.writeString(action);
    }
}
