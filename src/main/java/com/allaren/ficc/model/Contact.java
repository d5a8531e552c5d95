/*
 * Chat contact stored in tb_contact with name as primary key. The same name drives equals,
 * hashCode, priority ranking and visibility. Annotated fields persist through ORMLite, while
 * header, unit, priority, the follow and card status strings, and the transient message references
 * live in memory only.
 */
package com.allaren.ficc.model;

import com.easemob.chat.EMMessage;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.allaren.ficc.manager.UserManager;

import java.io.Serializable;

@DatabaseTable(tableName = "tb_contact")
public class Contact implements Serializable{

    @DatabaseField(columnName = "name", id = true)
    public String name;
    @DatabaseField(columnName = "uid")
    public String uid;
    @DatabaseField(columnName = "type")
    public String type;
    @DatabaseField(columnName = "jid")
    public String jid;
    @DatabaseField(columnName = "subscription")
    public String subscription;
    @DatabaseField(columnName = "head")
    public String head;
    public String header;
    @DatabaseField(columnName = "nick")
    public String nick;
    @DatabaseField(columnName = "phone")
    public String phone;
    public String unit;
    /**
     * -2 marks a contact whose rank was never set, below the -1 that setPriority gives ordinary
     * names.
     */
    public int priority = -2;
    @DatabaseField(columnName = "lastmsgtime")
    public long lastMsgTime;
    
    public String followstate;
    
    public String ufollowstatus;
    
    public String cardstatus;
    
    /**
     * transient keeps both message objects out of Java serialization of a Contact.
     */
    public transient EMMessage emMessage;
    
    public transient EasemobHistory lastMsgText;

    /**
     * Ranking depends on name alone: cardAdmin gets 3, fansAdmin 2, noticeAdmin 1, and any other
     * name -1. Matching is case-sensitive, and name must be non-null.
     */
    public void setPriority(boolean hasUnRead) {
        if (name.equals("cardAdmin"))
            priority = 3;
        else
            if (name.equals("fansAdmin"))
                priority = 2;
            else
                if (name.equals("noticeAdmin"))
                    priority = 1;
                else
                    priority = -1;
    }

    /**
     * Logged-in users see every contact. Otherwise only names containing admin in any case are
     * shown, so NoticeAdmin or sysADMIN show and user1 does not.
     */
    public boolean isShow(){
        return UserManager.isLogin() || name.toLowerCase().contains("admin");
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public EasemobHistory getLastMsgText() {
        return lastMsgText;
    }

    public void setLastMsgText(EasemobHistory lastMsgText) {
        this.lastMsgText = lastMsgText;
    }

    public EMMessage getEmMessage() {
        return emMessage;
    }

    public void setEmMessage(EMMessage emMessage) {
        this.emMessage = emMessage;
    }

    public Long getLastMsgTime() {
        return lastMsgTime;
    }

    /**
     * Takes a boxed Long and unboxes it into the primitive field, so a null argument throws
     * NullPointerException.
     */
    public void setLastMsgTime(Long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Returns the stored head value as is, the same as getHead.
     */
    public String getWholeHead() {
        return head;
    }

    /**
     * Hashes name only, matching equals, so contacts with equal names count as one key in hash
     * sets and maps. name must be non-null.
     */
    @Override
    public int hashCode() {
        return name.hashCode()*17;
    }

    @Override
    public boolean equals(Object o) {
        return o != null
                && o instanceof Contact
                && name.equals(((Contact)o).getName());
    }

    /**
     * Shows nick when set, otherwise falls back to name.
     */
    @Override
    public String toString() {
        return nick == null ? name : nick;
    }
}
