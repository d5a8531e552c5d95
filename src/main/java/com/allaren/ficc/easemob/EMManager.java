/*
 * Keeps an in-memory map of Contact objects keyed by Easemob name, mirrored in the Contact table
 * through DBManager, and builds and sends Easemob text messages. The map is filled from the
 * database when the singleton is created. Most lookups reload it while it is still null, which
 * happens when DBManager returns no list. Adding, saving and deleting change both the map and the
 * database. Creation helpers turn data from the server endpoints below into contacts, and static
 * helpers build message extras, send server requests and classify senders.
 */
package com.allaren.ficc.easemob;

import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.biz.HttpCallBack;
import com.allaren.ficc.db.DBManager;
import com.allaren.ficc.manager.GroupContactManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.UserDetailModel;
import com.allaren.ficc.model.resp.ActiveResp;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.UserDetailResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.UICallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMManager {
    /**
     * Created lazily on the first getInstance call; the constructor reads the whole Contact table.
     */
    private static EMManager sIntance;
    /**
     * The key is Contact.name: "user" plus the id for users, the remote group id for groups. The
     * map stays null until a database read returns a list.
     */
    Map<String, Contact> mUserInfos;
    public static boolean hasRefreshFromServer = false;
    private EMManager(){
        mUserInfos = transformContact(DBManager.getAll(Contact.class));
    }

    public static EMManager getInstance(){
        if(sIntance == null){
            sIntance = new EMManager();
        }
        return sIntance;
    }
    
    /**
     * Unlike the lookups below, this never reloads from the database, so it returns null while the
     * map is null.
     */
    public Contact getContact(String name){
    	return mUserInfos != null ? mUserInfos.get(name) : null;
    }
    
    /**
     * Merges the table into memory without overwriting, so a key already cached keeps its object.
     * Example: memory holds user7 with nick A and the table holds user7 with nick B plus user9;
     * afterwards user7 keeps A and user9 is added.
     */
    public synchronized void loadDbContact(){
        Map<String, Contact> temp = transformContact(DBManager.getAll(Contact.class));
        if(mUserInfos == null){
            mUserInfos = temp;
        } else {
            if(temp!= null)
                for(Map.Entry<String, Contact> entry: temp.entrySet()){
                    if(!mUserInfos.containsKey(entry.getKey())){
                        mUserInfos.put(entry.getKey(),entry.getValue());
                    }
                }
        }
    }

    /**
     * Returns false when nothing could be loaded as well as when the name is absent.
     */
    public boolean hasThisContact(String userName){
        if(mUserInfos == null){
            mUserInfos = transformContact(DBManager.getAll(Contact.class));
        }
        return mUserInfos != null ? mUserInfos.containsKey(userName) : false;
    }

    /**
     * A null list gives a null map and an empty list an empty one; contacts sharing a name
     * collapse to the last one in the list.
     */
    private Map<String, Contact> transformContact(List<Contact> list){
        Map<String,Contact> map ;
        if(list == null){
            map = null;
        } else {
            map = new HashMap<String, Contact>();
            for(Contact contact : list){
                map.put(contact.name,contact);
            }
        }
        return map;
    }

    /**
     * 根据环信的用户名获取对应的用户信息
     */
    public Contact getEaseMobInfo(String userName) {
        if(mUserInfos == null){
            mUserInfos = transformContact(DBManager.getAll(Contact.class));
        }
        return mUserInfos != null ? mUserInfos.get(userName) : null;
    }

    /**
     * Returns null both when the name is not cached and when nothing could be loaded; getNickName
     * follows the same path.
     */
    public String getUid(String userName){
        if(mUserInfos == null){
            mUserInfos = transformContact(DBManager.getAll(Contact.class));
        }

        if(mUserInfos!= null){
            Contact info = mUserInfos.get(userName);
            if(info != null){
                return info.getUid();
            }
        }

        return null;
    }

    public String getNickName(String userName) {
        if(mUserInfos == null){
            mUserInfos = transformContact(DBManager.getAll(Contact.class));
        }

        if(mUserInfos!= null){
            Contact info = mUserInfos.get(userName);
            if(info != null){
                return info.getNick();
            }
        }
        return null;
    }

    /**
     * Returns the stored head as it is, empty string included; it is null only when no contact
     * matches.
     */
    public String getHead(String userName) {
        if(mUserInfos == null){
            mUserInfos = transformContact(DBManager.getAll(Contact.class));
        }

        if(mUserInfos!= null){
            Contact info = mUserInfos.get(userName);
            if(info != null){
                String headImgUrl = info.getHead();
                if(!TextUtils.isEmpty(headImgUrl)){
                    return headImgUrl;
                }
                return headImgUrl;
            }
        }
        return null;
    }

    /**
     * The database is written only while both the app user and the Easemob session are logged in,
     * but memory is updated either way. With cover true the map is emptied first, so a null list
     * then leaves no cached contacts.
     */
    public void saveUsers(List<Contact> mContactsInfo,boolean cover){
        if(UserManager.isLogin() && EMChat.getInstance().isLoggedIn()){
            DBManager.saveAll(mContactsInfo, Contact.class,true);
        }

        if(mUserInfos == null){
            mUserInfos = new HashMap<String,Contact>();
        }

        if(cover) mUserInfos.clear();
        if(mContactsInfo != null)
        for(Contact contact : mContactsInfo){
            mUserInfos.put(contact.getName(),contact);
        }
    }

    /**
     * Synchronized on this instance, the same lock that loadDbContact holds.
     */
    private synchronized boolean saveUser(Contact contact){
        return DBManager.save(contact,Contact.class);
    }

    /**
     * Memory changes only after the database row keyed by name is deleted; the return value says
     * whether that deletion succeeded.
     */
    public boolean deleteUser(String username){
        boolean flag = false;
        if(DBManager.deleteById(Contact.class, "name", username)) {
           if(mUserInfos == null){
                mUserInfos = transformContact(DBManager.getAll(Contact.class));
            }

            if(mUserInfos!= null){
                mUserInfos.remove(username);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Returns a new list copied from the map's values, in HashMap order, or null when nothing
     * could be loaded. Changing the list does not change the cache.
     */
    public List<Contact> getContacts(){
        List<Contact> contacts = new ArrayList<Contact>();
        if(mUserInfos == null){
            mUserInfos = transformContact(DBManager.getAll(Contact.class));
        }
        if(mUserInfos != null){
            for(Contact contact : mUserInfos.values()){
                contacts.add(contact);
            }
        } else {
            contacts = null;
        }

        return contacts;
    }
    /**
     * 清空内存和db中的  环信数据
     */
    public void clearUserContacts(){
        // Empties memory first (when anything was loaded), then the Contact table.
        if(mUserInfos != null){
            mUserInfos.clear();
        }
        DBManager.clear(Contact.class);
    }

    /**
     * Holds the uids that have a /getuserguestinfo request in flight, so repeat calls for the same
     * uid are dropped until the response or the error removes it.
     */
    Map<String,Boolean> loading;
    /**
     * 根据服务器返回的信息创建联系人
     */
    public void loadUserInfo(final String uid,final HttpCallBack callBack){
        if(loading == null){
            loading = new HashMap<String,Boolean>();
        }
        if(!loading.containsKey(uid)){
            loading.put(uid,true);
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("uid",uid);
            // guid is the viewer's id, or "-1" when no one is logged in.
            if(UserManager.isLogin()){
                params.put("guid", UserManager.getUserInfo().id);
            }else {
                params.put("guid","-1");
            }
            FiccRequest.getInstance().get("/getuserguestinfo",
                    params,
                    UserDetailResp.class,
                    new Response.Listener<UserDetailResp>() {
                        @Override
                        public void onResponse(
                                UserDetailResp response) {
                            // Removed before the result is checked, so a later call can retry even
                            // after an empty answer.
                            loading.remove(uid);
                            // Only the first result is used; an empty result or a network error
                            // ends without calling callBack.
                            if (response.result != null&& response.result.size() > 0) {
                                UserDetailModel model = response.result.get(0);
                                // The Easemob name is "user" plus the server id, e.g. id 42 gives
                                // user42; the contact is cached and saved.
                                Contact info = createNewContact(model.id, model.headimg, "user" + model.id, model.name,model.mobile1);
                                if(callBack != null){
                                    callBack.onSuccess(info);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loading.remove(uid);
                        }
                    });
        }
    }

    public Contact createNewContact(String id,String head,String easemob_name,String nick,String phone){
        return createNewContact(id, head, easemob_name, nick, phone,true);
    }

    /**
     * Builds a group contact whose name is the remote group id, jid the local group id
     * (ChatActivity passes it as aid), uid the current user and subscription "group". It is always
     * cached and saved through addNewContact.
     */
    public Contact createGroupContact(String remote_groupid,String group_hullname,String head,String local_groupid,boolean addToDb){
        Contact info = new Contact();
        info.subscription = "group";
        info.setHead(head);
        info.setName(remote_groupid);
        info.setNick(group_hullname);
        info.setJid(local_groupid);
        info.setUid(UserManager.getUserId());
        addNewContact(info);
        return info;
    }

    /**
     * With addToDb false the contact goes only into memory, and only when the map already exists;
     * it is returned either way.
     */
    public Contact createNewContact(String id,String head,String easemob_name,String nick,String phone,boolean addToDb){
        Contact info = new Contact();
        info.setUid(id);
        info.setHead(head);
        info.setName(easemob_name);
        info.setNick(nick);
        info.phone = phone;
        if(addToDb) addNewContact(info);
        else {
            if(mUserInfos!= null)
            mUserInfos.put(info.getName(),info);
        }
        return info;
    }


    /**
     * These three each return a fresh mutable map holding a type code and one id, ready for
     * sendMessage, which adds nick to it.
     */
    public static HashMap<String, Object> buildRequire(String currentId){
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("type",1002);
        param.put("rid",currentId);
        return param;
    }
    public static HashMap<String, Object> buildSwitch(String currentId){
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("type",1001);
        param.put("uid",currentId);
        return param;
    }

    public static HashMap<String, Object> buildFollow(String currentId){
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("type",1000);
        param.put("uid",currentId);
        return param;
    }

    /**
     * Adds the current user's nick to params, changing the caller's map. Only String and Integer
     * values become message attributes; other values are skipped. Example: buildFollow("42")
     * yields attributes type=1000, uid="42" and nick. The receiver is the contact's name.
     */
    public static EMMessage buildTextMessage(Contact contact,String content,HashMap<String,Object> params){
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        TextMessageBody body = new TextMessageBody(content);
        message.addBody(body);
        params.put("nick",UserManager.getUserInfo().name);
        for(Map.Entry<String,Object> item : params.entrySet()){
            Object value = item.getValue();
            if(value instanceof String){
                message.setAttribute(item.getKey(),((String)item.getValue()));
            } else if(value instanceof Integer){
                message.setAttribute(item.getKey(),((Integer)item.getValue()).intValue());
            }
        }
        message.setReceipt(contact.getName());
        return message;
    }


    /**
     * 根据不同需求添加不同的消息参数发送
     * @param extra 在extra中设置不同的type
     */
    public void sendMessage(Contact to,String content,HashMap<String,Object> extra,UICallBack callBack){
        // Invalid input is reported through callBack, so callBack must not be null here.
        if(to == null || TextUtils.isEmpty(to.name) || extra == null){
            callBack.onFail(null);
            return ;
        }
        // Without an Easemob login the method returns without calling callBack at all.
        if(!UserManager.isHxLogin()) return;
        try {
            extra.put("nick",UserManager.getUserInfo().name);

            EMMessage message = buildTextMessage(to,content,extra);
            // The message is added to the local conversation before it is sent, so it shows in the
            // chat even if sending then fails. Any exception in this block goes to onFail.
            EMConversation conversation = EMChatManager.getInstance().getConversation(to.getName());
            conversation.addMessage(message);
            EMChatManager.getInstance().sendMessage(message);
            // Keeps the sent message on the contact.
            to.setEmMessage(message);
            callBack.onSuccess(null);
        } catch (Exception e) {
            callBack.onFail(e);
        }
    }

    /**
     * The map is created if the database gives no list, so the contact is always cached before it
     * is saved.
     */
    public void addNewContact(Contact contact){
        if(mUserInfos == null){
            mUserInfos = transformContact(DBManager.getAll(Contact.class));
        }
        if(mUserInfos !=null) {
            mUserInfos.put(contact.getName(), contact);
        }else {
            mUserInfos = new HashMap<String, Contact>();
            mUserInfos.put(contact.getName(), contact);
        }
        saveUser(contact);
    }
    /**
     * Uses the same endpoint as loadUserInfo but hands back the raw response and does not track
     * in-flight uids. guid is taken from the user info without a login check.
     */
    public static void getUserStatus(String uid,final UICallBack callBack){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", uid);
        params.put("guid", UserManager.getUserInfo().id);//guest uid
        FiccRequest.getInstance().get("/getuserguestinfo", params,
                UserDetailResp.class, new Response.Listener<UserDetailResp>() {
                    @Override
                    public void onResponse(UserDetailResp response) {
                        if(callBack != null){
                            callBack.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callBack != null){
                            callBack.onFail(error);
                        }
                    }
                });
    }

    /**
     * On success the group contact is created and saved and the activity is stored. When callBack
     * is null, the app bus receives action_load_group_success with the group's hxid instead.
     */
    public static void getGroupDetail(String group_id,final UICallBack callBack){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("hx_groupid", group_id);
        FiccRequest.getInstance().get("/activitybygroupid", params,
                ActiveResp.class, new Response.Listener<ActiveResp>() {
                    @Override
                    public void onResponse(ActiveResp response) {
                        // An empty result leaves no trace: no contact is created and no callback
                        // runs. An error goes to the callback's onFail.
                        if (response.result != null && response.result.size() > 0) {
                            ActiveModel activeModel = response.result.get(0);
                            //创建一个自己的联系人对象
                            EMManager.getInstance().createGroupContact(activeModel.hx_groupid, activeModel.hx_groupname, activeModel.icon, activeModel.id,true);
                            //保存活动信息
                            GroupContactManager.getInstance().saveActive(activeModel);
                            if(callBack !=null){
                                callBack.onSuccess(activeModel);
                            }else {
                                FiccApp.getBus().post(new Intent("action_load_group_success")
                                        .putExtra("hxid",activeModel.hx_groupid));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callBack != null){
                            callBack.onFail(error);
                        }
                    }
                });

    }

    /**
     * Both listeners are empty, so neither success nor failure reaches the caller, and callBack is
     * not passed on.
     */
    public static void quitGroup(String group_id,String uid,final UICallBack callBack){
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("uid",uid);
        params.put("groupid",group_id);
        FiccRequest.getInstance().get("/activity/quit",params,
                BaseResp.class,
                new Response.Listener<BaseResp>() {
                    @Override
                    public void onResponse(BaseResp response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }
    
    public static boolean isSysMsg(String from){
    	// The broadcast sender and the ids listed in IMFragment.admins count as system messages;
    	// from must not be null.
    	boolean flag = from.equals("broadAdmin");
    	for(String admin: IMFragment.admins){
    		if(from.equals(admin)){
    			flag = true;
    			break;
    		}
    	}
    	return flag;
    }
}
