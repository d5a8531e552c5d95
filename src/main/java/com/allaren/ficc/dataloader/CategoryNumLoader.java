/*
 * Keeps unread counts per category in one shared instance. requestCategoryNums fetches the totals
 * from the server. createShowNums merges them with the counts last saved to the database and posts
 * a refresh intent on the app bus. update marks one category as seen and tells the other
 * listeners, and saveNums writes the merged map back. The static show map is built only on the
 * first successful response, so getShow returns null until then.
 */
package com.allaren.ficc.dataloader;

import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.db.DBManager;
import com.allaren.ficc.model.CategoryNumModel;
import com.allaren.ficc.model.resp.CategoryNumsResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryNumLoader {

    private static CategoryNumLoader instance;
    private static HashMap<String, CategoryNumModel> show;
    private List<OnNumChangeListener> listeners;

    public static CategoryNumLoader getInstance(){
        if(instance==null){
            instance = new CategoryNumLoader();
        }
        return instance;
    }

    public HashMap<String, CategoryNumModel> getShow(){
        return show;
    }

    /**
     * Moves the unseen count into old, sets show to zero and copies old into nums, then notifies
     * every listener except the caller. It does nothing if no listener was ever added or no counts
     * have arrived yet. Example: old 10 and show 3 become old 13, show 0 and nums 13.
     */
    public void update(String id, OnNumChangeListener listener){
        if(listeners!=null && show!=null){
            CategoryNumModel model = show.get(id);
            if(model!=null) {
                model.old += model.show;
                model.show = 0;
                // nums is what saveNums keeps as the seen count
                model.nums = model.old;
            }

            for(OnNumChangeListener temp : listeners){
                if(temp != listener){
                    temp.update(id);
                }
            }
        }
    }

    public void addListener(OnNumChangeListener listener){
        if(listeners==null){
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void removeListener(OnNumChangeListener listener){
        if(listeners!=null){
            listeners.remove(listener);
        }
    }

    public void requestCategoryNums(){
        FiccRequest.getInstance().get("/catnum", null, CategoryNumsResp.class, new Response.Listener<CategoryNumsResp>() {
            @Override
            public void onResponse(CategoryNumsResp categoryNumsResp) {
                if(categoryNumsResp.result!=null && categoryNumsResp.result.size()>0){
                    createShowNums(categoryNumsResp.result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * On the first call the map is seeded from the database, and each stored nums is taken as the
     * seen count old. For a known sid, show is the server total minus old, and nums is reset to
     * old. Example: stored 10 and server 15 give show 5, old 10 and nums 10. For an unknown sid,
     * everything counts as unseen. The server model replaces the stored one in the map.
     */
    private void createShowNums(List<CategoryNumModel> nums){
        if(show==null){
            List<CategoryNumModel> db = DBManager.getAll(CategoryNumModel.class);
            show = new HashMap<>();
            if(db != null && db.size()>0){
                for(CategoryNumModel model : db){
                    model.old = model.nums;
                    show.put(model.sid, model);
                }
            }
        }
        for(CategoryNumModel model : nums){
            if(show.containsKey(model.sid)){
                CategoryNumModel temp = show.get(model.sid);
                model.show = model.nums-temp.old;
                model.old = temp.old;
                model.nums = temp.old;
            }else{
                model.show = model.nums;
                model.nums = 0;
                model.old = 0;
            }
            show.put(model.sid, model);
        }

        // Listeners for this action re-read the counts through getShow.
        FiccApp.getBus().post(new Intent("refresh_home_category_num"));
    }

    public void saveNums(){
        if(show != null){
            DBManager.saveAll(new ArrayList<>(show.values()), CategoryNumModel.class, true);
        }
    }

    public interface OnNumChangeListener{
        public void update(String sid);
    }

}
