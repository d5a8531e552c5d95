// Stand-in for the Easemob IM SDK (com.easemob.chat): the base of the file bodies (image, voice)
// of the in-memory IM replacement. Files stay on this machine: sending sets the remote url to
// the local path, and fetching copies the file from there. Not the maker's code.
package com.easemob.chat;

import android.os.Parcel;

import com.easemob.EMCallBack;

public abstract class FileMessageBody extends MessageBody {

    private String fileName;
    private String localUrl;
    private String remoteUrl;
    private String secret;
    /** Told about the fetch that EMChatManager.asyncFetchMessage runs for this body. */
    volatile EMCallBack downloadCallback;

    FileMessageBody() {
    }

    FileMessageBody(String localPath, String fileName) {
        this.localUrl = localPath;
        this.fileName = fileName;
    }

    public void setDownloadCallback(EMCallBack callback) {
        downloadCallback = callback;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /** The receiver gets the remote url, name and secret; its local file comes from a fetch. */
    void copyFileFieldsForReceiver(FileMessageBody to) {
        to.fileName = fileName;
        to.remoteUrl = remoteUrl;
        to.secret = secret;
    }

    void writeFileFields(Parcel out) {
        out.writeString(fileName);
        out.writeString(localUrl);
        out.writeString(remoteUrl);
        out.writeString(secret);
    }

    void readFileFields(Parcel in) {
        fileName = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        secret = in.readString();
    }
}
