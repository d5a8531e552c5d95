/*
 * Tracks Activity instances in one lazily created singleton list. push appends and pop removes, so
 * the list keeps pushed screens in push order, and getLast returns the newest one still present or
 * null when the list is empty. toMain removes the caller from the list before launching MainAct
 * from it.
 */
package com.allaren.ficc.manager;

import android.app.Activity;
import android.content.Intent;

import com.allaren.ficc.act.MainAct;

import java.util.ArrayList;
import java.util.List;

public class ActManager {

    private static ActManager instance;
    private List<Activity> list;

    private ActManager(){
        list = new ArrayList<>();
    }

    public static ActManager getInstance(){
        if(instance == null){
            instance = new ActManager();
        }
        return instance;
    }

    public void push(Activity activity){
        list.add(activity);
    }

    public void pop(Activity activity){
        list.remove(activity);
    }

    public void toMain(Activity activity){
        list.remove(activity);
        activity.startActivity(new Intent(activity, MainAct.class));
    }

    /**
     * True only when the list holds exactly one entry and that entry is this same instance,
     * compared by reference.
     */
    public boolean isOnlyInStack(Activity activity){
        if(list.size() == 1 && list.get(0) == activity)
            return true;
        return false;
    }

    public Activity getLast(){
        return list.size() > 0 ? list.get(list.size() - 1) : null;
    }
}
