// Stand-in for the Easemob IM SDK (com.easemob): the callback of the in-memory IM replacement's
// asynchronous calls (login, logout, send, download). Not the maker's code.
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
