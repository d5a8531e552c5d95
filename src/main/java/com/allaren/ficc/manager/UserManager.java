/*
 * Holds the current user, either a logged-in account or an anonymous session, as one cached
 * UserModel backed by a database row whose type is 1 for an account and 0 for anonymous. Login
 * state lives in shared-preference flags, and getUserInfo picks the row by the anonymous flag, so
 * flags must change before the cache is reloaded. checkLogin routes to chat-server login,
 * reconnection of a stored anonymous identity, or a fresh anonymous request. Network callbacks
 * write results back through the save and update methods, then post bus events.
 */
package com.allaren.ficc.manager;

import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.db.DBManager;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.model.UserModel;
import com.allaren.ficc.model.resp.UserResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.SharedPreferencesUtil;

public class UserManager {

    private static final String TAG = "UserManager";
    /**
     * Lazily filled cache of the active row. Null means the row is re-read from the database on
     * next use.
     */
    private static UserModel userModel;

    /**
     * Statuses 1, 2 and 5 are stored as given. Any other value resets to 0, unless the user is
     * already at 2 or 5, which collapses to 2. For example, current 5 with input 3 becomes 2, and
     * current 1 with input 3 becomes 0. Returns the database update result, or false when no user
     * row exists.
     */
    public static boolean updateStatus(int status) {
        if (userModel == null)
            userModel = getUserInfo();
        if (userModel != null) {
            switch (status) {
                case 1:
                case 2:
                case 5:
                    userModel.status = status;
                    break;
                default:
                    if (userModel.status != 2
                            && userModel.status != 5) {
                        userModel.status = 0;
                    } else {
                        userModel.status = 2;
                    }
                    break;
            }
            return DBManager.update(UserModel.class, userModel);
        }
        return false;
    }

    public static boolean updateHeadimg(String url) {
        if (userModel == null)
            userModel = getUserInfo();
        if (userModel != null) {
            userModel.headimg = url;
            return DBManager.update(UserModel.class, userModel);
        }
        return false;
    }

    /**
     * Replaces the cache with the given object before writing, so the caller's instance becomes
     * the shared one.
     */
    public static boolean updateUserInfo(UserModel user) {
        userModel = user;
        return DBManager.update(UserModel.class, userModel);
    }

    /**
     * Inserts through DBManager.save without touching the cache, so getUserInfo sees the new row
     * only once the cache is null.
     */
    public synchronized static boolean saveUserInfo(UserModel user) {
        if (user != null) {
            return DBManager.save(user, UserModel.class);
        }
        return false;
    }

    /**
     * Chooses the row by the anonymous flag: type 0 when it is set, otherwise type 1. A null
     * result leaves the cache empty, so the next call queries again.
     */
    public static UserModel getUserInfo() {
        if (userModel == null) {
            int type = isAnonymLogin() ? 0 : 1;
            userModel = DBManager.getByEq(UserModel.class, "type", type);
        }
        return userModel;
    }

    /**
     * Returns an empty string when the account flag is off, even if an anonymous row is cached.
     */
    public static String getUserId() {
        if (!UserManager.isLogin()) {
            return "";
        }
        if (userModel == null) {
            userModel = getUserInfo();
        }
        return userModel == null ? "" : userModel.id;
    }

    /**
     * Order matters. The row is deleted while the flags still pick the account's row. The flags
     * are then cleared and anonymous mode turned on before getUserInfo, so the lookup reads the
     * type-0 row. If there is none, a new anonymous session is requested.
     */
    public static void logout() {
        DBManager.deleteById(UserModel.class, "id", getUserInfo().id);
        SharedPreferencesUtil.instance().putStringExtra("token", "");
        SharedPreferencesUtil.instance().remove("share_sid");
        SharedPreferencesUtil.instance().remove("share_sign");
        setLogin(false);
        setHxLogin(false);
        EMChatManager.getInstance().logout();
        setAnonymLogin(true);
        userModel = getUserInfo();
        if (userModel == null) {
            anonymousLogin();
        } else {
            // A stored anonymous row exists, so checkLogin takes its anonymous branch and
            // reconnects with that identity.
            checkLogin();
        }
    }

    /**
     * Clearing the cache forces the next getUserInfo to re-read the row that matches the new
     * flags.
     */
    public static void setLogin(boolean result) {
        userModel = null;
        SharedPreferencesUtil.instance().putBooleanExtra("weixin_login", result);
    }

    public synchronized static boolean isLogin() {
        return SharedPreferencesUtil.instance().getBooleanExtra("weixin_login", false);
    }

    public static boolean isHxLogin() {
        return SharedPreferencesUtil.instance().getBooleanExtra("login_hx", false);
    }

    /**
     * Contacts are reloaded from the database only while the account flag is on.
     */
    public static void setHxLogin(boolean result) {
        SharedPreferencesUtil.instance().putBooleanExtra("login_hx", result);
        if (UserManager.isLogin()) {
            EMManager.getInstance().loadDbContact();
        }
    }

    public static boolean isAnonymLogin() {
        return SharedPreferencesUtil.instance().getBooleanExtra("anonymous_login", false);
    }

    public static void setAnonymLogin(boolean result) {
        SharedPreferencesUtil.instance().putBooleanExtra("anonymous_login", result);
    }

    public static boolean isVerify() {
        if (userModel == null)
            userModel = getUserInfo();
        return userModel != null && (userModel.status == 2 || userModel.status == 5);
    }

    public static int getVerifyStatus() {
        if (userModel == null)
            userModel = getUserInfo();
        return userModel.status;
    }

    public static void checkLogin() {
        if (UserManager.isLogin()) {
            try {
                // If the chat SDK is signed in as someone other than the stored chat id, it logs
                // out first and logs in again from the success callback. Any exception in this
                // check is swallowed and falls through to loginHx.
                if (EMChat.getInstance().isLoggedIn() && !EMChatManager.getInstance().getCurrentUser().equals(UserManager.getUserInfo().huanxin_id)) {
                    EMChatManager.getInstance().logout(true, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            loginHx();
                        }

                        @Override
                        public void onError(int i, String s) {
                        }

                        @Override
                        public void onProgress(int i, String s) {
                        }
                    });
                    return;
                }
            } catch (Exception e) {
            }
            loginHx();
        } else if (UserManager.isAnonymLogin()) {
            // In anonymous mode nothing happens while both the chat flag and the SDK report a live
            // session. With no stored row, the flag is cleared and a new session is requested, and
            // its response sets the flag again.
            if (!UserManager.isHxLogin() || !EMChat.getInstance().isLoggedIn()) {
                UserModel userModel = UserManager.getUserInfo();
                if (userModel == null) {
                    UserManager.setAnonymLogin(false);
                    anonymousLogin();
                } else {
                    FiccToAct.connectService(FiccApp.getApp(), userModel.id, userModel.huanxin_id, userModel.huanxin_pwd, true);
                }
            }
        } else {
            anonymousLogin();
        }
    }

    /**
     * When already connected, it loads groups and conversations from local storage and fetches the
     * server group list on a new thread. Otherwise it starts the connect service with the stored
     * credentials.
     */
    private static void loginHx() {
        if (UserManager.isHxLogin() && EMChat.getInstance().isLoggedIn()) {
            EMGroupManager.getInstance().loadAllGroups();
            EMChatManager.getInstance().loadAllConversations();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EMGroupManager.getInstance().getGroupsFromServer();
                    } catch (EaseMobException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            UserModel userModel = UserManager.getUserInfo();
            FiccToAct.connectService(FiccApp.getApp(), userModel.id, userModel.huanxin_id, userModel.huanxin_pwd, true);
        }
    }

    /**
     * The response is dropped if an account login happened meanwhile. Otherwise the row is marked
     * type 0 with a fixed id and saved, the anonymous flag is set, and checkLogin runs, which can
     * then find that row and connect with it. After that the success event is posted. Errors are
     * ignored, so no retry follows.
     */
    public static void anonymousLogin() {
        FiccRequest.getInstance().getWithTag("/loginanonymous", null, UserResp.class, new Response.Listener<UserResp>() {
            @Override
            public void onResponse(UserResp response) {
                if (response.result != null && !UserManager.isLogin()) {
                    response.result.type = 0;
                    response.result.id = "xx";
                    UserManager.saveUserInfo(response.result);
                    UserManager.setAnonymLogin(true);
                    checkLogin();
                    FiccApp.getBus().post(new Intent("anonymous_login_success"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }, "anonymous");
    }

    /**
     * Stores the returned token, marks the result as the account row, and makes it both the cache
     * and the database copy before posting the refresh event.
     */
    public static void refreshUserInfo() {
        FiccRequest.getInstance().get("/getuserinfobyid", null, UserResp.class, new Response.Listener<UserResp>() {
            @Override
            public void onResponse(UserResp response) {
                if (response.result != null) {
                    SharedPreferencesUtil.instance().putStringExtra("token", response.result.token);
                    response.result.type = 1;
                    UserManager.updateUserInfo(response.result);
                    FiccApp.getBus().post(new Intent("refresh_user_info"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Same request and write-back as refreshUserInfo, applied only when the returned status is 2.
     * Any other status leaves local data unchanged.
     */
    public static void checkVerifyStatus(){
        FiccRequest.getInstance().get("/getuserinfobyid", null, UserResp.class, new Response.Listener<UserResp>() {
            @Override
            public void onResponse(UserResp response) {
                if (response.result != null && response.result.status == 2) {
                    SharedPreferencesUtil.instance().putStringExtra("token", response.result.token);
                    response.result.type = 1;
                    UserManager.updateUserInfo(response.result);
                    FiccApp.getBus().post(new Intent("refresh_user_info"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
