/*
 * Drives one action button: its title, icon, background and text colour come from a State, and a
 * click runs the action that fits that state. setHolder must run before any setState, because
 * setState calls setUp, which writes into the holder. setState picks a PersonActionDL subclass for
 * the state's group and stores the callback. The click listener from setHolder reads mState,
 * actionDL and callBack at click time and passes a numeric action code to doAction, or calls the
 * callback directly. For most action states, a non-empty event name is also logged through
 * MobclickAgent before the action runs.
 */
package com.allaren.ficc.viewcontroller;

import android.text.TextUtils;
import android.view.View;

import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionButtonHolder;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.biz.CollectDL;
import com.allaren.ficc.biz.FollowDL;
import com.allaren.ficc.biz.IEventListener;
import com.allaren.ficc.biz.PersonActionDL;
import com.allaren.ficc.biz.SwitchCardDL;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.RequireListModel;
import com.umeng.analytics.MobclickAgent;

/**
 * 按钮ViewController
 *
 * State.FOLLOW 关注
 * State.FOLLOWED 已关注
 * State.FOLLOW_BOTH  互关
 * State.AGREE 同意交换
 * State.REFUSE 拒绝交换
 * State.SWITCH_CARD 交换名片
 * State.SWITCHED 已交换
 * State.REFUSED 已忽略
 * State.REQUESTED 已请求
 * State.CALL 打电话
 * State.D_CALL 打电话
 * State.MSG 发消息
 * State.CARD_INFO 查看名片信息
 * State.COLLECT 收藏
 * State.COLLECTED 已收藏
 */

public class ActionButtonController implements IEventListener{

    /**
     * Each constant holds a background drawable (-1 leaves the container's current background), an
     * icon (-1 hides the icon view), a title and a text colour. Constants ending in _N, and the
     * others with -1 as bg, keep whatever background the container already has.
     */
    public static enum State {
        CALL     ( -1 ,                 R.drawable.ic_item_call ,             "打电话" ,    R.color.text_333333),
        D_CALL   ( -1 ,                 R.drawable.ic_item_call ,             "打电话" ,    R.color.text_999999),
        MSG      ( -1 ,                 R.drawable.ic_item_msg  ,             "发消息" ,    R.color.text_333333),
        FOLLOW_GRAY  ( -1 ,             R.drawable.ic_follow_gray  ,       " 关  注 " ,     R.color.text_333333),
        SWITCH_CARD    ( -1,                  R.drawable.ic_switch ,         "交换名片" ,    R.color.text_333333),
        SWITCHED_N  ( -1,                 R.drawable.ic_switch_green ,       "已交换" ,       R.color.text_999999),
        CARD_INFO  ( -1 ,                R.drawable.ic_card_info ,            "名片信息" ,    R.color.text_333333),
        REFUSED_N  ( -1 ,                 R.drawable.ic_switch_gray ,       "已忽略" ,      R.color.text_999999),
        REQUESTED_N  ( -1 ,               R.drawable.ic_switch_blue ,        "已请求" ,      R.color.text_999999),
        FOLLOWED_N  ( -1 ,             R.drawable.ic_followed,       "已关注" ,      R.color.text_999999),
        FOLLOW_BOTH_N  ( -1 ,                 R.drawable.ic_follow_both ,         "相互关注" ,    R.color.text_999999),
        COLLECT(-1,                 R.drawable.ic_item_collect ,         " 收   藏 " ,     R.color.text_333333),
        COLLECTED(-1,                R.drawable.ic_item_collected ,          "已收藏" ,       R.color.text_333333),
        FOLLOW  ( R.drawable.shape_action_blue_rect ,    R.drawable.ic_follow_x ,               "关  注" ,     R.color.white),
        FOLLOWED  ( R.drawable.shape_action_gray_rect ,             R.drawable.ic_followed ,               "已关注" ,     R.color.text_999999),
        FOLLOW_BOTH  ( R.drawable.shape_action_gray_rect ,  R.drawable.ic_follow_both ,    "相互关注" ,    R.color.text_999999),
        AGREE    ( R.drawable.shape_action_blue_rect ,    -1,                                "交换" ,        R.color.white),
        REFUSE   ( R.drawable.shape_action_blue_rect ,    -1 ,                                    "忽略" ,        R.color.white),
        SWITCHED   (R.drawable.shape_action_gray_rect  , R.drawable.ic_switch_green ,    "已交换" ,       R.color.text_999999),
        REFUSED    ( R.drawable.shape_action_gray_rect , R.drawable.ic_switch_gray ,        "已忽略" ,      R.color.text_999999),
        REQUESTED  ( R.drawable.shape_action_gray_rect , R.drawable.ic_switch_blue ,         "已请求" ,      R.color.text_999999);

        public int bg;
        public int icon;
        public int txtColor;
        public String title;
        /**
         * Note the argument order: title comes before txtColor, unlike the field order.
         */
        State(int bg,int icon,String title,int txtColor){
            this.bg = bg;
            this.icon = icon;
            this.title = title;
            this.txtColor = txtColor;
        }
    }

    private ActionButtonHolder mHolder;
    private State mState;
    private String mEvent;
    private PersonActionDL actionDL;
    private ActionCallBack callBack;
    /**
     * Target ids from the varargs setState overloads, passed to each action object's constructor
     * and to some callbacks.
     */
    private String[] targetId;
    /**
     * Set only by the RequireListModel overload and passed only in the MSG success callback. That
     * overload leaves targetId at whatever an earlier call set.
     */
    private RequireListModel model;

    public void setHolder(ActionButtonHolder holder){
        mHolder = holder;
        // One listener serves every later state change because it switches on mState when the
        // click happens. A click before any setState would switch on a null mState.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mState){
                    case AGREE:
                        if(!TextUtils.isEmpty(getEvent())) {
                            MobclickAgent.onEvent(v.getContext(), getEvent());
                        }
                        // The codes are tied to the action object that setState chose. AGREE 3,
                        // REFUSE 4 and SWITCH_CARD 2 go to SwitchCardDL, while COLLECT also uses 4
                        // but on CollectDL. States without a case here, such as REFUSED and
                        // REFUSED_N, do nothing on click.
                        actionDL.doAction(3, callBack);
                        break;
                    case REFUSE:
                        actionDL.doAction(4, callBack);
                        break;
                    case SWITCHED:
                    case SWITCHED_N:
                    case CARD_INFO:
                        // show card info
                        callBack.onSuccess(null,9,targetId);
                        break;
                    case REQUESTED:
                    case REQUESTED_N:
                        // nothing to do
                        callBack.onSuccess(null,8,"");
                        break;
                    case SWITCH_CARD:
                        if(!TextUtils.isEmpty(getEvent())) {
                            MobclickAgent.onEvent(v.getContext(), getEvent());
                        }
                        actionDL.doAction(2,callBack);
                        break;
                    case FOLLOW:
                    case FOLLOW_GRAY:
                        if(!TextUtils.isEmpty(getEvent())) {
                            MobclickAgent.onEvent(v.getContext(), getEvent());
                        }
                        actionDL.doAction(0,callBack);
                        break;
                    case FOLLOWED:
                    case FOLLOW_BOTH:
                    case FOLLOWED_N:
                    case FOLLOW_BOTH_N:
                        // All four followed-type states send code 1 to the FollowDL built in
                        // setState, while FOLLOW and FOLLOW_GRAY send 0.
                        actionDL.doAction(1,callBack);
                        break;
                    case COLLECT:
                        if(!TextUtils.isEmpty(getEvent())) {
                            MobclickAgent.onEvent(v.getContext(), getEvent());
                        }
                        actionDL.doAction(4,callBack);
                        break;
                    case COLLECTED:
                        actionDL.doAction(5,callBack);
                        break;
                    case CALL:
                        if(!TextUtils.isEmpty(getEvent())) {
                            MobclickAgent.onEvent(v.getContext(), getEvent());
                        }
                        actionDL.doAction(6,callBack);
                        break;
                    case D_CALL:
                        if(!TextUtils.isEmpty(getEvent())) {
                            MobclickAgent.onEvent(v.getContext(), getEvent());
                        }
                        actionDL.doAction(11,callBack);
                        break;
                    case MSG:
                        if(!TextUtils.isEmpty(getEvent())) {
                            MobclickAgent.onEvent(v.getContext(), getEvent());
                        }
                        // The login check comes before the verify check. A failure is reported as
                        // a VolleyError whose message is "not_login" or "not_verify", and success
                        // reports code 7 with the stored model and ids.
                        if(!UserManager.isLogin())
                        callBack.onFailed(new VolleyError("not_login"));
                        else
                            if(!UserManager.isVerify()){
                                callBack.onFailed(new VolleyError("not_verify"));
                            }
                            else
                            {
                                // send message
                                callBack.onSuccess(model,7,targetId);
                            }
                        break;
                }
            }
        });
    }

    /**
     * Single-id form that forwards to the varargs overload.
     */
    public void setState(String targetId, State initState, ActionCallBack callBack) {
        setState(initState, callBack,targetId);
    }

    public void setState(State initState, ActionCallBack callBack, String... targetId) {
        this.targetId = targetId;
        setState(initState, callBack);
    }

    public void setState(RequireListModel model, State initState, ActionCallBack callBack) {
        this.model = model;
        setState(initState, callBack);
    }

    /**
     * States with no case here, such as MSG, CARD_INFO and the SWITCHED, REFUSED and REQUESTED
     * states, keep the previous actionDL, because their clicks do not use it. Example: FOLLOWED
     * builds a FollowDL, and a later click sends it doAction(1, callBack).
     */
    private void setState(State initState, ActionCallBack callBack) {
        switch (initState){
            case FOLLOW:
            case FOLLOW_GRAY:
            case FOLLOWED:
            case FOLLOW_BOTH:
            case FOLLOWED_N:
            case FOLLOW_BOTH_N:
            actionDL = new FollowDL(targetId);
                break;
            case AGREE:
            case REFUSE:
            case SWITCH_CARD:
                actionDL = new SwitchCardDL(targetId);
                break;
            case CALL:
            case D_CALL:
                actionDL = new CallDL(targetId);
                break;
            case COLLECT:
            case COLLECTED:
                actionDL = new CollectDL(targetId);
                break;
        }
        mState = initState;
        this.callBack = callBack;
        setUp();
    }


    @Override
    public String getEvent() {
        return mEvent;
    }

    /**
     * A null or empty event name turns off analytics logging for clicks.
     */
    @Override
    public void setEvent(String event) {
        this.mEvent = event;
    }

    private void setUp(){
        mHolder.tv_title.setText(mState.title);

        // Because -1 skips the call, a change from FOLLOW to FOLLOWED_N keeps FOLLOW's blue
        // rectangle behind the new title.
        if (mState.bg != -1)
            mHolder.container.setBackgroundResource(mState.bg);

        if (-1 == mState.icon)
            mHolder.iv_icon.setVisibility(View.GONE);
        else{
            mHolder.iv_icon.setVisibility(View.VISIBLE);
            mHolder.iv_icon.setBackgroundResource(mState.icon);
        }

        mHolder.tv_title.setTextColor(mHolder.tv_title.getResources().getColor(mState.txtColor));
    }
}
