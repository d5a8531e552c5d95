/*
 * Groups a conversation's messages into day buckets for display. wrapper sorts every message
 * newest-first, formats each time as "MM月dd日" and appends the message to that key's list in a
 * LinkedHashMap. Keys therefore keep the order they first appear in, newest day first. The entries
 * are then copied into messageGroups for access by index. Keys hold only month and day, so the
 * same date in different years shares one bucket.
 */
package com.allaren.ficc.easemob.adapter;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SystemMessageData {
    /**
     * Declared as a HashMap, but the LinkedHashMap instance keeps insertion order, which the
     * newest-first grouping relies on.
     */
    HashMap<String,ArrayList<EMMessage>> list = new LinkedHashMap<>();
    /**
     * Built once by wrapper from the map's entries; it does not follow later changes to the map.
     */
    ArrayList<Map.Entry<String,ArrayList<EMMessage>>> messageGroups;

    interface ext {
        String jumpURL = "jumpURL";
        String title = "title";
        String trade_title = "trade_title";
        String order_id = "order_id";
        String stock_imageUrl = "stock_imageUrl";
    }

    /**
     * 按日期把会话中的消息分组，新的在前
     */
    public static SystemMessageData wrapper(EMConversation emConversation){
        // Uses the default locale and time zone; a message on 5 March formats as "03月05日".
        SimpleDateFormat df = new SimpleDateFormat("MM月dd日");
        SystemMessageData data = new SystemMessageData();
        List<EMMessage> list = emConversation.getAllMessages();
        // Sorts the list from getAllMessages in place, in descending time order. Comparing instead
        // of subtracting avoids long-to-int overflow; times 200 and 100 put 200 first, and equal
        // times compare as 0.
        Collections.sort(list, new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage lhs, EMMessage rhs) {
                return lhs.getMsgTime() > rhs.getMsgTime() ? -1 : lhs.getMsgTime() < rhs.getMsgTime() ? 1 : 0;
            }
        });

        for(EMMessage item :list){
            Date date = new Date(item.getMsgTime());
            String msgTime = df.format(date);
            if(data.list.containsKey(msgTime)){
                ArrayList<EMMessage> messages = data.list.get(msgTime);
                if(messages == null){
                    messages = new ArrayList<>();
                }
                messages.add(item);
            }else{
                // The first message seen for a day opens its bucket. Because of the sort, it is
                // the newest message of that day.
                ArrayList<EMMessage> messages = new ArrayList<>();
                messages.add(item);
                data.list.put(msgTime,messages);
            }
        }
        // For example, two messages on 03月05日 and one on 03月04日 give [03月05日→2 messages, 03月04日→1
        // message].
        data.messageGroups = new ArrayList<>(data.list.entrySet());
        return data;
    }
}
