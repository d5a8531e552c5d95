/*
 * Caches group contacts keyed by hxid and activity records keyed by hx_groupid, loading both
 * tables once through DBManager when an instance is built. Reads come from these in-memory maps
 * only. addContact and saveActive first update the map and then write the row, so cache and
 * database agree for writes made through this class. Either map stays null when its table query
 * returned null, and each getter and writer checks for that.
 */
package com.allaren.ficc.manager;

import com.allaren.ficc.db.DBManager;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.model.GroupContact;
import com.allaren.ficc.model.UserModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupContactManager {

    private static GroupContactManager instance;
    private HashMap<String, GroupContact> contacts;
    private HashMap<String, ActiveModel> actives;

    public synchronized static GroupContactManager getInstance(){
        if(instance == null){
            instance = new GroupContactManager();
        }
        return instance;
    }

    public GroupContactManager(){
        contacts = transformContact(DBManager.getAll(GroupContact.class));
        actives = transformActive(DBManager.getAll(ActiveModel.class));
    }

    /**
     * Later rows with the same hxid replace earlier ones. A null list yields a null map, not an
     * empty one.
     */
    private HashMap<String, GroupContact> transformContact(List<GroupContact> list){
        HashMap<String, GroupContact> map = null;
        if(list != null){
            map = new HashMap<>();
            for(GroupContact data : list){
                map.put(data.hxid, data);
            }
        }
        return map;
    }

    private HashMap<String, ActiveModel> transformActive(List<ActiveModel> list){
        HashMap<String, ActiveModel> map = null;
        if(list != null){
            map = new HashMap<>();
            for(ActiveModel data : list){
                map.put(data.hx_groupid, data);
            }
        }
        return map;
    }

    public GroupContact getContact(String id){
        return contacts == null ? null : contacts.get(id);
    }

    public ActiveModel getActive(String hx_groupid){
        return actives == null ? null : actives.get(hx_groupid);
    }

    /**
     * Copies the user's chat id, name, id, full department, full company and head image into a new
     * contact. An existing entry with the same hxid is replaced in the map before the row is
     * saved.
     */
    public void addContact(UserModel user){
        GroupContact contact = new GroupContact();
        contact.hxid = user.huanxin_id;
        contact.name = user.name;
        contact.uid = user.id;
        contact.department = user.department_full;
        contact.unit = user.company_full;
        contact.head = user.headimg;
        if(contacts == null){
            contacts = new HashMap<>();
        }
        contacts.put(contact.hxid, contact);
        saveToDB(contact);
    }

    public void saveActive(ActiveModel active){
        if(actives == null){
            actives = new HashMap<>();
        }
        actives.put(active.hx_groupid, active);
        DBManager.save(active, ActiveModel.class);
    }

    private void saveToDB(GroupContact contact){
        DBManager.save(contact, GroupContact.class);
    }

    /**
     * Scans the entries for a key equal to gid and returns that record's noti flag. An unknown
     * gid, an empty map or a null map all give false.
     */
    public boolean isNoti(String gid){
        if(actives != null && actives.size() != 0){
            Iterator iterator = actives.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, ActiveModel> entry = (Map.Entry<String, ActiveModel>)iterator.next();
                if(entry.getKey().equals(gid)){
                    return entry.getValue().noti;
                }
            }
        }
        return false;
    }
}
