/*
 * Shows the user's recent chats as a list, and keeps that list in step with the chat SDK.
 * refreshLocalData collects chat ids in the background: the three admin accounts, every
 * conversation that has messages, and the current user's group contacts. It builds a Contact for
 * each id and saves them through EMManager. It then reloads, sorts and shows them on the UI
 * thread. Bus intents either trigger that rebuild, just redraw, or remove a row. Taps and deletes
 * come back through onDeleteClick, and avatars fetched through loadUserInfo are patched in by
 * onSuccess.
 */
package com.allaren.ficc.easemob;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.allaren.ficc.R;
import com.allaren.ficc.act.AdminMsgAct;
import com.allaren.ficc.act.CardStatusAct;
import com.allaren.ficc.act.FansListAct;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.biz.HttpCallBack;
import com.allaren.ficc.easemob.adapter.ChatAllHistoryAdapter;
import com.allaren.ficc.fragment.BaseFragment;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class IMFragment extends BaseFragment implements ChatAllHistoryAdapter.TsSwipeDeleteClickListener,HttpCallBack{

    View mContentView ;
    ListView mListView;
    ImageView iv_empty;
    private FiccSwipeRefreshLayout mSwipeRefreshLayout;

    private ChatAllHistoryAdapter mAdapter;
    /**
     * The list given to the adapter. Its order matches adapter positions, so onDeleteClick can
     * remove by the adapter's index. onPostExecute rebuilds it, and the delete paths shrink it in
     * place.
     */
    private List<Contact> recentContacts ;
    public static IMFragment newInstance(){
        return new IMFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        mContentView = inflater.inflate(R.layout.fragment_im,null);
        mSwipeRefreshLayout = (FiccSwipeRefreshLayout) mContentView.findViewById(R.id.swiperefreshlayout);
        // Pull-to-refresh is off, so the list only changes through bus events, onResume and the
        // delete paths.
        mSwipeRefreshLayout.setPulltoRefreshable(false);
        mListView = (ListView) mContentView.findViewById(R.id.listview);
        iv_empty = (ImageView) mContentView.findViewById(R.id.iv_empty);
        recentContacts = new ArrayList<>();
        // This fragment is both passed to the adapter and registered as its swipe-delete listener,
        // so taps and deletes arrive in onDeleteClick.
        mAdapter = new ChatAllHistoryAdapter(mContext,this);
        mAdapter.setListener(this);
        mListView.setAdapter(mAdapter);

        return mContentView;
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Subscribe
    public void onReceiveIntent(final Intent intent){
        // Intents with no action cannot match any case, so they are dropped before the switch.
        if (intent==null || intent.getAction()==null){
            return;
        }
        switch (intent.getAction()){
            case "im_main_new_message_accept":
                EMMessage msg = intent.getParcelableExtra("message");
                if (msg != null) {
                    // A group message is addressed to the group, so the group id is in getTo. A
                    // single-chat message is filed under its sender, so its id is in getFrom.
                    String chatId = msg.getChatType() == EMMessage.ChatType.GroupChat ? msg.getTo() : msg.getFrom();
                    refreshUnReadStatus(chatId);
                }

                break;
            case "logout":
                refreshLocalData();
                break;

            case "login_hx":
                refreshLocalData();
                break;

            // Loading a group or receiving a message goes through refreshUnReadStatus: it only
            // redraws if the row exists, and rebuilds otherwise.
            case "action_load_group_success":
                refreshUnReadStatus(intent.getStringExtra("hxid"));
                break;
            // Being kicked only drops the row, while quitting also removes the local group, the
            // conversation and the stored user.
            case "action_kick_group":
                deleteAndRefresh(intent.getStringExtra("hxid"));
                break;
            case "action_quit_group":
                delete(intent.getStringExtra("hxid"));
                break;
        }
    }


    /**
     * Returns at once when detached, because the background result is written into views.
     */
    private synchronized void refreshLocalData(){

        if (getActivity()==null){
            return;
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Hashtable<String, EMConversation> tempMap = EMChatManager.getInstance().getAllConversations();

                // A set, so an id reached by more than one route (for example an admin that also
                // has messages) yields one contact.
                Set<String> ids = new HashSet<>();

                // The admin ids are always added, even with no conversation, so their rows can
                // appear before any message.
                ids.add(admins[0]);
                ids.add(admins[1]);
                ids.add(admins[2]);

                if (tempMap != null) {
                    for (EMConversation conv : tempMap.values()) {
                        // Conversations with zero messages are skipped, so empty chats do not
                        // become rows.
                        if (conv.getAllMsgCount() != 0) {
                            ids.add(conv.getUserName());
                        }
                    }
                }

                List<Contact> contacts = EMManager.getInstance().getContacts();

                if (contacts!=null && contacts.size()>0){
                    for (Contact contact:contacts){
                        // Only group entries whose uid is the logged-in user are added.
                        if ("group".equals(contact.subscription) && UserManager.getUserId().equals(contact.uid) ){
                            ids.add(contact.getName());
                        }
                    }
                }
                List<Contact> contactsListFilter = new ArrayList<>();

                for (String id : ids) {

                    Contact contact;

                    // Three cases: a stored contact gets its time and priority from its
                    // conversation. An id whose stored info is null, or an unknown id, gets a bare
                    // contact built from its conversation, or null if no conversation exists.
                    if (EMManager.getInstance().hasThisContact(id)){
                        contact = EMManager.getInstance().getEaseMobInfo(id);

                        if (contact!=null){
                            EMConversation tempConversation = EMChatManager.getInstance().getConversation(id, false);
                            if (tempConversation!=null){
                               // Admin conversations have their messages reordered by time, but
                               // their lastMsgTime is not set here.
                               if (isSystemMessage(tempConversation)){
                                   sortConversation(tempConversation);
                               }else {
                                   if (tempConversation.getLastMessage()!=null){
                                       contact.setLastMsgTime(tempConversation.getLastMessage().getMsgTime());
                                   }
                               }
                               // Any unread message marks the contact as priority, which moves it
                               // up in sortCOnversationByTypeAndTime.
                               contact.setPriority(tempConversation.getUnreadMsgCount()>0);
                            }
                        }else {
                            contact = createSimpleContactFromConversation(EMChatManager.getInstance().getConversation(id, false));
                        }
                    }else {
                        contact = createSimpleContactFromConversation(EMChatManager.getInstance().getConversation(id, false));
                    }
                    if (contact!=null){

                        // Avatars are only requested for plain users; admins and groups are
                        // skipped. The answer arrives in onSuccess.
                        if (!isSystemMessage(contact.name) && !"group".equals(contact.subscription) && TextUtils.isEmpty(contact.getHead())){
                            EMManager.getInstance().loadUserInfo(contact.uid, IMFragment.this);
                        }

                        // Contacts whose isShow is false are neither saved nor counted.
                        if (contact.isShow()){
                            contactsListFilter.add(contact);
                        }
                    }


                }
                EMManager.getInstance().saveUsers(contactsListFilter, true);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                recentContacts.clear();
                // The list is reread from EMManager instead of using contactsListFilter. If that
                // returns null, recentContacts is left empty while the adapter and the empty image
                // stay as they were.
                List<Contact> all = EMManager.getInstance().getContacts();
                if (all!=null){
                    recentContacts.addAll(all);

                    sortCOnversationByTypeAndTime(recentContacts);

                    mAdapter.setData(recentContacts,0);

                    if (recentContacts.size()==0){
                        iv_empty.setVisibility(View.VISIBLE);
                    }else {
                        iv_empty.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();

    }

    /**
     * Returns null for a null conversation, which the caller treats as "no row".
     */
    private Contact createSimpleContactFromConversation(EMConversation tempConversation) {
        if (tempConversation==null){
            return null;
        }
        Contact contact = new Contact();

        if (tempConversation.isGroup()){
            contact.subscription = "group";
            contact.name = tempConversation.getUserName();
            contact.uid = UserManager.getUserId();
        }else {
            // the user id is the chat user name without its "user" prefix
            contact.uid = tempConversation.getUserName().replace("user","");
            try {
                // The nick is read only from a received last message, so it comes from the other
                // party. If reading the attribute throws, the nick stays unset.
                if (tempConversation.getLastMessage()!=null && tempConversation.getLastMessage().direct== EMMessage.Direct.RECEIVE){
                    contact.setNick(tempConversation.getLastMessage().getStringAttribute("nick"));
                }
            } catch (EaseMobException e) {
            }
            contact.setName(tempConversation.getUserName());
        }

        if (tempConversation.getLastMessage()!=null){
            contact.setLastMsgTime(tempConversation.getLastMessage().getMsgTime());
            contact.setEmMessage(tempConversation.getLastMessage());
        }

        // Contacts built here always start without priority, even if unread messages exist.
        contact.setPriority(false);

        return contact;
    }

    /**
     * 根据EMID 更新未读消息
     * @param hx_id
     */
    private void refreshUnReadStatus(String hx_id){
        if (getActivity()==null){
            return;
        }
        // A row already in the adapter only needs a redraw to show new unread counts. An unseen id
        // needs a full rebuild to get a row.
        if (hasThisContact(hx_id)){
            mAdapter.notifyDataSetChanged();
        }else {
            refreshLocalData();
        }
    }

    /**
     * Linear scan of the adapter's items by getName; returns false when the adapter is empty.
     */
    private boolean hasThisContact(String hx_id){

        boolean result = false;

        for (int i=0;i<this.mAdapter.getCount();i++){
            Contact contact = mAdapter.getItem(i);

            if (contact.getName().equals(hx_id)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Sorts newest lastMsgTime first, unless either contact has priority above zero. Then the
     * priority difference decides, higher first. Example: times 100 and 200 give 1, so the newer
     * one goes first. Priorities 1 and 0 give -1, so the first goes first whatever the times. Two
     * equal non-zero priorities compare as 0, and the stable sort keeps their existing order.
     */
    private synchronized void sortCOnversationByTypeAndTime(List<Contact> conversationList) {
        Collections.sort(conversationList, new Comparator<Contact>() {
            @Override
            public int compare(Contact con1, Contact con2) {

                int resultTimeSort = 0;

                long con1Time = con1.getLastMsgTime();
                long con2Time = con2.getLastMsgTime();

                if (con1Time == con2Time) {
                    resultTimeSort = 0;
                } else if (con2Time > con1Time) {
                    resultTimeSort = 1;
                } else {
                    resultTimeSort = -1;
                }

                if (con1.priority>0 || con2.priority>0){
                    resultTimeSort = con2.priority - con1.priority;
                }

                return resultTimeSort;
            }
        });
    }

    /**
     * Sorts the conversation's message list in place, oldest first; empty or null conversations
     * are left untouched.
     */
    private void sortConversation(EMConversation conversation) {
        if (conversation == null || conversation.getAllMessages().size() == 0)
            return;
        Collections.sort(conversation.getAllMessages(), new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage lhs, EMMessage rhs) {
                return lhs.getMsgTime()<rhs.getMsgTime()?-1:1;
            }
        });
    }

    /**
     * True only when the conversation's user name equals one of the admins; a null conversation is
     * false.
     */
    private boolean isSystemMessage(EMConversation emContact) {

        if (emContact!=null){

            String hx_id = emContact.getUserName();

            boolean result = false;
            for (String item : admins){
                if (item.equals(hx_id)){
                    result = true;
                    break;
                }
            }
            return result;
        }
        return false;
    }

    private boolean isSystemMessage(String hx_id){
        boolean result = false;
        for (String item : admins){
            if (item.equals(hx_id)){
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Order matters: onDeleteClick maps these names to cases 0, 1 and 2.
     */
    public static final String[] admins = new String[]{"cardAdmin", "fansAdmin", "noticeAdmin"};

    @Override
    public void onResume() {
        super.onResume();

        // The list is only rebuilt with a live chat login; otherwise a login check is started
        // instead.
        if (UserManager.isHxLogin()) {
            refreshLocalData();
        }else {
            UserManager.checkLogin();
        }
    }

    @Override
    public void onDeleteClick(int state, int delPosition) {
        Contact contact = mAdapter.getItem(delPosition);
        contact.setPriority(false);
        String hx_id = contact.getName();
        EMConversation conversation = EMChatManager.getInstance().getConversation(hx_id, false);
        if (conversation==null){
            return;
        }
        conversation.resetUnreadMsgCount();
        switch (state){
            case 0:
                int adminIndex = 0;
                // Maps the admin names to 0 to 2; any other id is -1 and takes the normal chat
                // path.
                switch (hx_id){
                    case "cardAdmin":
                        adminIndex=0;break;
                    case "fansAdmin":
                        adminIndex=1;
                        break;
                    case "noticeAdmin":
                        adminIndex=2;
                        break;
                    default:
                        adminIndex=-1;
                        break;
                }
                switch (adminIndex){
                        case 0:
                            MobclickAgent.onEvent(mContext,"tap_message_cardactive");
                            // The card and fans screens need an app login and fall back to the
                            // login screen. The notice screen opens without that check.
                            if (UserManager.isLogin()){
                                FiccToAct.toAct(mContext, CardStatusAct.class);
                            }else {
                                FiccToAct.toAct(mContext, LoginAct.class);
                            }
                            break;

                        case 1:
                            MobclickAgent.onEvent(mContext,"tap_message_newfans");
                            if (UserManager.isLogin()){
                                FiccToAct.toAct(mContext, FansListAct.class, "title", "新的粉丝");
                            }else {
                                FiccToAct.toAct(mContext, LoginAct.class);
                            }
                            break;

                        case 2:
                            MobclickAgent.onEvent(mContext,"tap_message_notifaction");
                            FiccToAct.toAct(mContext, AdminMsgAct.class);
                            break;

                        default:
                            if(UserManager.isHxLogin()){
                                // No chat screen is opened when the id is the user's own chat id.
                                if (!hx_id.equals(UserManager.getUserInfo().huanxin_id)){
                                    Intent intent = new Intent(mContext,ChatActivity.class);
                                    // Group chats are opened by chat type and group id; single
                                    // chats are opened by user id.
                                    if ("group".equals(contact.subscription)){
                                        intent.putExtra("type", EMMessage.ChatType.GroupChat.ordinal());
                                        intent.putExtra("hxid", contact.getName());
                                    }else {
                                        intent.putExtra("id",contact.uid);
                                    }
                                    startActivity(intent);
                                }

                            }else {
                                UserManager.checkLogin();
                            }
                            break;
                    }
                break;
            case 1:
                // Removes the stored user and the conversation, then removes recentContacts at the
                // adapter's position. This relies on the adapter showing recentContacts in the
                // same order.
                EMManager.getInstance().deleteUser(hx_id);
                EMChatManager.getInstance().deleteConversation(hx_id);
                recentContacts.remove(delPosition);
                mAdapter.setData(recentContacts,0);
                break;
        }

    }

    /**
     * Full cleanup after leaving a group, including the preference key made of the id plus
     * "upload".
     */
    public void delete(String hxid){
        EMGroupManager.getInstance().deleteLocalGroup(hxid);
        EMChatManager.getInstance().deleteConversation(hxid);
        EMManager.getInstance().deleteUser(hxid);
        deleteAndRefresh(hxid);
        SharedPreferencesUtil.instance().remove(hxid + "upload");
    }

    public void deleteAndRefresh(String hxid){
        // Only the first contact with a matching name is removed. The break stops the loop right
        // after removal, because continuing a for-each over a list that was just changed would
        // throw ConcurrentModificationException.
        for (Contact contact : recentContacts){
            if (hxid.equals(contact.name)){
                recentContacts.remove(contact);
                break;
            }
        }
        mAdapter.setData(recentContacts, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSuccess(Object response) {

        Contact contact = (Contact) response;

        if (TextUtils.isEmpty(contact.getHead())){
            return;
        }

        if (recentContacts!=null && recentContacts.size()>0){
            for (Contact temp:recentContacts){
                if (temp.getName().equals(contact.getName())){
                    temp.setHead(contact.getHead());
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void onFailed(VolleyError error) {

    }
}
