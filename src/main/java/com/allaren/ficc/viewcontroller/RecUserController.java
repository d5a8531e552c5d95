package com.allaren.ficc.viewcontroller;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.RecommendUserModel;
import com.allaren.ficc.model.resp.RecommendUserResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recommended people (layout_rec_user), each with a follow button. Follow results come back
 * through the host's "action_user_follow" bus event and dealFollow.
 */
public class RecUserController extends MultiRequestController implements IController {

    private LinearLayout ll_rec_user;
    private ActionCallBack callBack;
    private String mEvent;
    private List<RecommendUserModel> users = new ArrayList<>();
    private List<ActionButton> buttons = new ArrayList<>();

    public RecUserController(View root, ActionCallBack cb) {
        callBack = cb;
        ll_rec_user = (LinearLayout) root.findViewById(R.id.ll_rec_user);
        // The first load starts from the constructor, and refresh repeats it.
        requestUsers();
    }

    private void requestUsers() {
        Map<String, Object> params = new HashMap<>();
        params.put("start", "0");
        params.put("length", "6");
        params.put("cids", "");
        params.put("uid", UserManager.isLogin() ? UserManager.getUserId() : "-1");
        FiccRequest.getInstance().get("/recommend/user/new", params, RecommendUserResp.class,
                new Response.Listener<RecommendUserResp>() {
                    @Override
                    public void onResponse(RecommendUserResp response) {
                        requestFinished();
                        displayUsers(response.result == null ? null : response.result.data);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestFinished();
                    }
                });
    }

    private void displayUsers(List<RecommendUserModel> data) {
        ll_rec_user.removeAllViews();
        users.clear();
        buttons.clear();
        if (data == null || data.size() == 0) {
            ll_rec_user.setVisibility(View.GONE);
            return;
        }
        ll_rec_user.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(ll_rec_user.getContext());
        for (final RecommendUserModel model : data) {
            View item = inflater.inflate(R.layout.item_prefer_person, ll_rec_user, false);
            WebImageView iv_avatar = (WebImageView) item.findViewById(R.id.iv_avatar);
            TextView tv_name = (TextView) item.findViewById(R.id.tv_name);
            TextView tv_unit = (TextView) item.findViewById(R.id.tv_unit);
            ActionButton actionbutton = (ActionButton) item.findViewById(R.id.actionbutton);
            if (TextUtils.isEmpty(model.headimg)) {
                iv_avatar.setImageResource(R.drawable.avatar_small);
            } else {
                iv_avatar.setCycleImageUrl(model.headimg);
            }
            tv_name.setText(model.name);
            tv_unit.setText(model.company_short);
            if (!TextUtils.isEmpty(mEvent)) {
                actionbutton.setEvent(mEvent + "follow");
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(mEvent)) {
                        MobclickAgent.onEvent(v.getContext(), mEvent + "header");
                    }
                    FiccToAct.toActById(v.getContext(), UserDetailAct.class, model.id);
                }
            });
            users.add(model);
            buttons.add(actionbutton);
            setFollowState(actionbutton, model);
            ll_rec_user.addView(item);
        }
    }

    private void setFollowState(ActionButton button, RecommendUserModel model) {
        if ("1".equals(model.ifFollow) && "1".equals(model.uifFollow)) {
            button.setState(model.id, ActionButtonController.State.FOLLOW_BOTH, callBack);
        } else if ("1".equals(model.ifFollow)) {
            button.setState(model.id, ActionButtonController.State.FOLLOWED, callBack);
        } else {
            button.setState(model.id, ActionButtonController.State.FOLLOW, callBack);
        }
    }

    /**
     * @param type 0 followed, 1 unfollowed
     * @param uid  the user whose button changes
     */
    public void dealFollow(int type, String uid) {
        for (int i = 0; i < users.size(); i++) {
            RecommendUserModel model = users.get(i);
            if (model.id != null && model.id.equals(uid)) {
                model.ifFollow = type == 0 ? "1" : "0";
                setFollowState(buttons.get(i), model);
            }
        }
    }

    @Override
    public void refresh() {
        requestUsers();
    }

    /**
     * @param event Umeng event prefix; "header" and "follow" are appended to it
     */
    public void setEvent(String event) {
        mEvent = event;
    }
}
