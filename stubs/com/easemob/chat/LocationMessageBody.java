// Stand-in for the Easemob IM SDK (com.easemob.chat): a location body of the in-memory IM
// replacement. Not the maker's code.
package com.easemob.chat;

import android.os.Parcel;

public class LocationMessageBody extends MessageBody {

    static final String KIND = "loc";

    private final String address;
    private final double latitude;
    private final double longitude;

    public LocationMessageBody(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    MessageBody copyForReceiver() {
        return new LocationMessageBody(address, latitude, longitude);
    }

    @Override
    void write(Parcel out) {
        out.writeString(KIND);
        out.writeString(address);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }
}
