// Stand-in for the Easemob IM SDK (com.easemob.chat): an image body of the in-memory IM
// replacement. The thumbnail url is the image's own url (no server makes thumbnails). Not the
// maker's code.
package com.easemob.chat;

import android.os.Parcel;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {

    static final String KIND = "img";

    private String thumbnailUrl;
    private String thumbnailSecret;

    public ImageMessageBody() {
    }

    public ImageMessageBody(File file) {
        super(file.getAbsolutePath(), file.getName());
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }

    @Override
    MessageBody copyForReceiver() {
        ImageMessageBody copy = new ImageMessageBody();
        copyFileFieldsForReceiver(copy);
        copy.thumbnailUrl = thumbnailUrl;
        copy.thumbnailSecret = thumbnailSecret;
        return copy;
    }

    @Override
    void write(Parcel out) {
        out.writeString(KIND);
        writeFileFields(out);
        out.writeString(thumbnailUrl);
        out.writeString(thumbnailSecret);
    }
}
