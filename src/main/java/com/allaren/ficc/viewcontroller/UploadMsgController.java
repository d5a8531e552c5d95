/*
 * Uploads one chat conversation's messages for an activity to the "/activity/chats" endpoint,
 * skipping command messages and not resending ones already sent. The index of the last uploaded
 * message is stored in shared preferences under the user id plus "upload" and loaded by the
 * constructor. upload() fetches the conversation, getUpload selects the messages after that index
 * and records the new end in tempIndex, and only a successful response moves lastIndex to
 * tempIndex and saves it. A failed request leaves the index as it was, so the same messages are
 * sent on the next call.
 */
package com.allaren.ficc.viewcontroller;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.allaren.ficc.model.UploadMsgModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadMsgController {
    private EMConversation conversation;//对应的会话
    private String hxid;//对应的用户
    private String aid;//参与的活动id
    private int lastIndex;//上次传到这个会话的哪一条消息
    private int tempIndex;//本次最新的上传到哪个消息了
    
    public UploadMsgController(String hxid, String aid){
        this.hxid = hxid;
        this.aid = aid;
        // -1 means no upload has succeeded for this user yet.
        lastIndex = SharedPreferencesUtil.instance().getIntExtra(hxid+"upload", -1);
    }
    
    public void upload(){
        conversation = EMChatManager.getInstance().getConversation(hxid);
        List<UploadMsgModel> list = getUpload();
        if(list != null && list.size() > 0){
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("list", list);
            FiccRequest.getInstance().post("/activity/chats", params, BaseResp.class, new Response.Listener<BaseResp>(){
				@Override
				public void onResponse(BaseResp response) {
				    // Committing only here means tempIndex, set by the latest getUpload, counts as
				    // uploaded only once the server accepted it.
				    lastIndex = tempIndex;
					SharedPreferencesUtil.instance().putIntExtra(hxid+"upload", lastIndex);
				}
            }, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
				    
				}
            });
        }
    }
    
    /**
     * 确保不重复上传
     */
    private List<UploadMsgModel> getUpload(){
        List<EMMessage> messageList = null;
        List<UploadMsgModel> result = null;
        if(lastIndex == -1){//第一次上传
            messageList = conversation.getAllMessages();
            result = transform(messageList);
            // On the first upload everything is sent, e.g. 5 messages set tempIndex to 4.
            tempIndex = messageList == null ? -1 : messageList.size() - 1;
        }else{//之前上传过，防止重复上传
            int count = conversation.getMsgCount();
            // E.g. lastIndex 4 and count 7: the loop reads messages 5 and 6, stops at 7, and the
            // decrement below leaves tempIndex at 6.
            if(count > lastIndex + 1){//表示有新消息
                tempIndex = lastIndex + 1;
                result = new ArrayList<UploadMsgModel>();
                for(; tempIndex < count; tempIndex ++ ) {
                    EMMessage message = conversation.getMessage(tempIndex);
                    if(message.getType() != EMMessage.Type.CMD)
                        result.add(new UploadMsgModel().transform(aid, message));
                }
                tempIndex--;
            }
        }
        return result;
    }
    
    private List<UploadMsgModel> transform(List<EMMessage> list){
        if(list == null || list.size() == 0){
            // Returning null makes upload send nothing.
            return null;
        }else{
            List<UploadMsgModel> result = new ArrayList<UploadMsgModel>();
            for(EMMessage message : list){
                if(message.getType() != EMMessage.Type.CMD)
                    result.add(new UploadMsgModel().transform(aid, message));
            }
            return result;
        }
    }
}
