/*
 * Shows one user's profile screen. It reads the target user id from the launching intent or link,
 * fetches the profile from the server, then fills the header, a three-page tab pager and the
 * bottom action buttons for call, message, follow and card exchange. Button results come back
 * through onSuccess and onFailed, which update button states, show toasts or open chat and calls.
 * Bus intents from other screens collapse and restore the header around a comment view, or resync
 * follow and card state for this user; isMine keeps the bottom bar hidden on the signed-in user's
 * own profile.
 */
package com.allaren.ficc.act;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.fragment.RequirementListFragment;
import com.allaren.ficc.fragment.UserInfoFragment;
import com.allaren.ficc.fragment.UserStatusFragment;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.UserDetailModel;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.model.resp.PersonActionResp;
import com.allaren.ficc.model.resp.UserDetailResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.Map;

public class UserDetailAct extends BaseAct implements ActionCallBack {

    /**
     * Null until the profile request succeeds; bus refresh events and button callbacks read it
     * directly, so they assume the profile has already loaded.
     */
    private UserDetailModel model;
    /**
     * Id of the profile being shown. It is sent as the request's uid, passed to every tab page,
     * and compared against refresh events so only matching ones are applied.
     */
    private String uid;

    private WebImageView iv_avatar;
    private TextView tv_name;
    private TextView tv_unit;

    private TabPageIndicator tabPageIndicator;
    private ViewPager viewPager;

    private ActionButton ab_call;
    private ActionButton ab_msg;
    private ActionButton ab_follow;
    private ActionButton ab_switch;
    /**
     * Read by position in getPageTitle; the adapter reports three pages, so only the first three
     * titles appear as tabs.
     */
    private String[] titles = {"资料", "状态", "需求", "干货"};

    /**
     * Set to the info page fragment when the pager creates page 0; card-switch results are
     * forwarded to it.
     */
    private ActionCallBack callBack;

    private LinearLayout ll_bottom;
    private LinearLayout ll_ani_top;
    /**
     * True on the signed-in user's own profile, so closing the comment view does not bring the
     * bottom bar back.
     */
    private boolean isMine;

    /**
     * -1 means not yet measured. The height is captured at the first hide, before the header
     * shrinks, so later show animations restore the full height rather than zero.
     */
    private int topHeight = -1;
    /**
     * One-shot flag that lets each hide animation post the show-comment event only once.
     */
    private boolean post;
    /**
     * True from a hide until the next hide_comment event, so the show animation runs only when the
     * header was actually collapsed.
     */
    private boolean isComment;

    /**
     * Initial tab from the link's index parameter; it stays 0, the first tab, when that parameter
     * is absent or not a number.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_user_detail);
        setTitle("");
        setTopBarBacgroundColor(R.color.text_blue, R.drawable.top_bar_blue_selector);

        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        ll_ani_top = (LinearLayout) findViewById(R.id.ll_ani_top);
        // uid must already be set by handleIntent here. Matching the signed-in id switches to
        // own-profile mode: an edit action on the right and no bottom bar.
        if (UserManager.isLogin() && uid.equals(UserManager.getUserId())) {
            setRightText("编辑");
            ll_bottom.setVisibility(View.GONE);
            isMine = true;
        } else {
            ll_bottom.setVisibility(View.VISIBLE);
        }

        iv_avatar = (WebImageView) findViewById(R.id.iv_avatar);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_unit = (TextView) findViewById(R.id.tv_unit);

        tabPageIndicator = (TabPageIndicator) findViewById(R.id.user_tab);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        ab_call = (ActionButton) findViewById(R.id.ab_call);
        ab_call.setEvent("tap_userinfo_call");
        ab_msg = (ActionButton) findViewById(R.id.ab_msg);
        ab_msg.setEvent("tap_userinfo_sendmessage");
        ab_follow = (ActionButton) findViewById(R.id.ab_follow);
        ab_follow.setEvent("tap_userinfo_follow");
        ab_switch = (ActionButton) findViewById(R.id.ab_switch);
        ab_switch.setEvent("tap_userinfo_exchange");

        // The listener only logs an analytics event for the tab chosen: positions 0, 1 and 2 map
        // to the info, active and need events.
        tabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                switch (i) {
                    case 0:
                        MobclickAgent.onEvent(mContext, "tap_userinfo_tab_info");
                        break;
                    case 1:
                        MobclickAgent.onEvent(mContext, "tap_userinfo_tab_active");
                        break;
                    case 2:
                        MobclickAgent.onEvent(mContext, "tap_userinfo_tab_need");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Views stay empty behind the loading state until the response arrives and setData fills
        // them.
        loading(true);
        requestData();
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        switch (intent.getAction()) {
            // Hides the bottom bar, shrinks the header from full height to zero over 100 ms, then
            // posts user_status_show_comment carrying the measured height.
            case "user_status_hide_top":
                ll_bottom.setVisibility(View.GONE);

                post = true;
                isComment = true;
                // Measured only once: if a second hide arrives while the header is already at
                // zero, the stored full height is kept instead of 0.
                if (topHeight == -1)
                    topHeight = ll_ani_top.getHeight();
                ValueAnimator hide = ValueAnimator.ofFloat(1.0f, 0.0f);
                hide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams params = ll_ani_top.getLayoutParams();
                        float percent = (float) animation.getAnimatedValue();
                        // Height scales with the animated fraction; with topHeight 300 and percent
                        // 0.4 the header is set to 120 pixels.
                        params.height = (int) (topHeight * percent);
                        ll_ani_top.setLayoutParams(params);
                        // Clearing post first means the show-comment event fires once, even if
                        // another update also reports zero.
                        if (percent == 0f && post) {
                            post = false;
                            // 头部隐藏动画完成后 通知切换显示评论
                            FiccApp.getBus().post(new Intent("user_status_show_comment").putExtra("top", topHeight));
                        }
                    }
                });
                hide.setDuration(100).start();

                break;
            // Brings the bottom bar back except on the user's own profile; the header grows back
            // only if it was measured and is currently collapsed.
            case "user_status_hide_comment":
                if (!isMine)
                    ll_bottom.setVisibility(View.VISIBLE);

                // topHeight > 0 skips the animation when the header was never measured or had zero
                // height.
                if (topHeight > 0 && isComment) {
                    isComment = false;
                    ValueAnimator show = ValueAnimator.ofFloat(0.0f, 1.0f);
                    show.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            ViewGroup.LayoutParams params = ll_ani_top.getLayoutParams();
                            float percent = (float) animation.getAnimatedValue();
                            params.height = (int) (topHeight * percent);
                            ll_ani_top.setLayoutParams(params);
                        }
                    });
                    show.setDuration(100).start();
                }
                break;

            // Sent by other screens when this user's contact changes; it only applies when its uid
            // matches, using the same state mapping as setData.
            case "refresh_user_status":
                String id = intent.getStringExtra("uid");
                if (id.equals(uid)) {
                    Contact contact = (Contact) intent.getSerializableExtra("contact");
                    model.followstatus = contact.followstate;
                    model.ufollowstatus = contact.ufollowstatus;
                    // Both follow flags "1" gives the mutual state, only followstatus "1" gives
                    // followed, anything else the gray follow state.
                    if ("1".equals(model.followstatus) && "1".equals(model.ufollowstatus))
                        ab_follow.setState(model.id, ActionButtonController.State.FOLLOW_BOTH_N, this);
                    else if ("1".equals(model.followstatus))
                        ab_follow.setState(model.id, ActionButtonController.State.FOLLOWED_N, this);
                    else
                        ab_follow.setState(model.id, ActionButtonController.State.FOLLOW_GRAY, this);

                    model.cardstatus = contact.cardstatus;
                    // A cardstatus other than "0" or "1" leaves the call and switch buttons
                    // unchanged here, whereas setData resets them to D_CALL and SWITCH_CARD.
                    if ("0".equals(model.cardstatus)) {
                        ab_call.setState(ActionButtonController.State.D_CALL, this, model.id);
                        ab_switch.setState(model.id, ActionButtonController.State.REQUESTED_N, this);
                    } else if ("1".equals(model.cardstatus)) {
                        ab_call.setState(ActionButtonController.State.CALL, this, model.id);
                        ab_switch.setState(model.id, ActionButtonController.State.SWITCHED_N, this);
                    }
                }
                break;
        }
    }

    @Override
    protected void on_right_click() {
        FiccToAct.toAct(mContext, UserInfoAct.class);
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // The "id" extra takes priority; when it is empty, the id and tab index come from the
        // launching link's query parameters.
        uid = intent.getStringExtra("id");
        if (TextUtils.isEmpty(uid)) {
            uid = getIntent().getData().getQueryParameter("id");
            try {
                // A missing or non-numeric index makes parseInt throw; the exception is swallowed
                // and index keeps its value.
                index = Integer.parseInt(getIntent().getData().getQueryParameter("index"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        // guid is the signed-in user's id, or an empty string when logged out.
        params.put("guid", UserManager.isLogin() ? UserManager.getUserInfo().id : "");
        FiccRequest.getInstance().get("/getuserguestinfo", params,
                UserDetailResp.class, new Response.Listener<UserDetailResp>() {
                    @Override
                    public void onResponse(UserDetailResp userDetailResp) {
                        loading(false);
                        // Only the first element of result is used; a null or empty result shows
                        // the empty view without a message.
                        if (userDetailResp.result != null && userDetailResp.result.size() > 0) {
                            model = userDetailResp.result.get(0);
                            setData();
                        } else {
                            showEmptyView("");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loading(false);
                        // Any Volley error ends loading and shows the empty view with a
                        // network-error message.
                        showEmptyView("网络异常");
                    }
                });
    }

    private void setData() {
        iv_avatar.setCycleImageUrl(model.headimg);
        tv_name.setText(model.name);
        tv_unit.setText(model.company_full);
        // The adapter is built only after the model exists, because page 0 receives the model in
        // its arguments.
        viewPager.setAdapter(new UserPagerAdapter(getSupportFragmentManager()));
        tabPageIndicator.setViewPager(viewPager);
        // the tab that the launching link asks for
        tabPageIndicator.setCurrentItem(index);

        // Button states follow the model only for a logged-in, verified user; otherwise fixed
        // defaults are used whatever the model says.
        if (UserManager.isLogin() && UserManager.isVerify()) {
            // cardstatus "0" gives D_CALL and REQUESTED_N, "1" gives CALL and SWITCHED_N, and any
            // other value gives D_CALL and SWITCH_CARD.
            if ("0".equals(model.cardstatus)) {
                ab_call.setState(ActionButtonController.State.D_CALL, this, model.id);
                ab_switch.setState(model.id, ActionButtonController.State.REQUESTED_N, this);
            } else if ("1".equals(model.cardstatus)) {
                ab_call.setState(ActionButtonController.State.CALL, this, model.id);
                ab_switch.setState(model.id, ActionButtonController.State.SWITCHED_N, this);
            } else {
                ab_call.setState(ActionButtonController.State.D_CALL, this, model.id);
                ab_switch.setState(model.id, ActionButtonController.State.SWITCH_CARD, this);
            }

            ActionButtonController.State state = ActionButtonController.State.FOLLOW_GRAY;
            if ("1".equals(model.followstatus) && "1".equals(model.ufollowstatus))
                state = ActionButtonController.State.FOLLOW_BOTH_N;
            else if ("1".equals(model.followstatus))
                state = ActionButtonController.State.FOLLOWED_N;
            ab_follow.setState(model.id, state, this);
        } else {
            ab_call.setState(ActionButtonController.State.CALL, this, model.id);

            ab_follow.setState(model.id, ActionButtonController.State.FOLLOW_GRAY, this);

            ab_switch.setState(model.id, ActionButtonController.State.SWITCH_CARD, this);
        }

        // The message button gets the same state in every case.
        ab_msg.setState(model.id, ActionButtonController.State.MSG, this);
    }

    @Override
    public void onSuccess(Object o, int action, String... params) {
        // Action codes come back from the ActionButton controllers; codes not listed here are
        // ignored.
        switch (action) {
            case 0: // follow
                // After a follow succeeds, the state becomes mutual when the other user already
                // follows back.
                if ("1".equals(model.ufollowstatus))
                    ab_follow.setState(model.id, ActionButtonController.State.FOLLOW_BOTH_N, this);
                else
                    ab_follow.setState(model.id, ActionButtonController.State.FOLLOWED_N, this);
                break;
            case 1: // unfollow
                ab_follow.setState(model.id, ActionButtonController.State.FOLLOW_GRAY, this);
                break;
            case 2: // card switch request
                if (o instanceof PersonActionResp) {
                    PersonActionResp resp = (PersonActionResp) o;
                    // Forwards the result to the info page once. The flag is set before
                    // forwarding, so if the same response is passed back here it is not forwarded
                    // again; with no page 0 created, nothing is forwarded.
                    if (!resp.result.sended) {
                        if (callBack != null) {
                            resp.result.sended = true;
                            callBack.onSuccess(o, action, params);
                        }
                    }
                    // Code "1" means requested, with a toast of the remaining count; "2" means
                    // already applied within seven days; "3" means exchanged, which also enables
                    // calling; "4" means the daily limit is used up. Any other code changes
                    // nothing.
                    switch (resp.result.code) {
                        case "1":
                            ab_switch.setState("", ActionButtonController.State.REQUESTED_N, this);
                            FiccAlert.showToast(mContext, "您今天的名片申请还有" + resp.result.num + "次");
                            break;
                        case "2":
                            FiccAlert.showToast(mContext, "您已经申请过，7天之后才可以再次申请");
                            break;
                        case "3":
                            ab_switch.setState("", ActionButtonController.State.SWITCHED_N, this);
                            ab_call.setState(ActionButtonController.State.CALL, this, model.id);
                            break;
                        case "4":
                            FiccAlert.showToast(mContext, "您今天的名片申请次数已用完，请明天再来");
                            break;
                    }
                }
                break;
            case 6: // direct call
                FiccUtil.call((String) o, this, null);
                break;
            case 7: // message
                // Chat contacts are keyed as "user" plus the id; a missing contact is created from
                // the profile fields before the chat screen opens.
                Contact contact = EMManager.getInstance().getContact("user" + model.id);
                if (contact == null)
                    EMManager.getInstance().createNewContact(model.id, model.headimg, "user" + model.id, model.name, model.mobile1);
                FiccToAct.toActSingleTask(mContext, new Intent(mContext, ChatActivity.class).
                        putExtra("id", model.id));
                break;
            case 8: // already requested
                FiccUtil.showPositiveAlert("您已经申请过，7天之后才可以再次申请", mContext);
                break;
            case 12: // call through returned number
                CallResp resp = (CallResp) o;
                // Passes 10 minus the returned times, so times 3 gives 7, along with the original
                // params.
                FiccUtil.call(resp.result.tel, 10 - resp.result.times, this, this, params);
                break;
            case 13: // call finished
                // Records the finished call using the same params and the value 4.
                CallDL.record_call(params, 4);
                break;
        }
    }

    @Override
    public void onFailed(VolleyError error) {

        // String.valueOf turns a null message into "null", so the switch cannot throw and such
        // errors fall through to the default alert.
        switch (String.valueOf(error.getMessage())) {
            case "not_login":
            case "not_verify":
                // The not-logged-in and not-verified cases both go to checkLimit with empty
                // strings instead of showing the raw message.
                FiccUtil.checkLimit(mContext, "", "");
                break;
            default:
                FiccUtil.showPositiveAlert(error.getMessage(), mContext);
                break;
        }
    }

    /**
     * Pages are created on demand by getItem, and each one gets uid in its arguments.
     */
    class UserPagerAdapter extends FragmentPagerAdapter {
        public UserPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            Bundle data = new Bundle();
            data.putString("uid", uid);
            switch (i) {
                case 0:
                    fragment = UserInfoFragment.newInstance();
                    // callBack is assigned only when getItem builds page 0; if
                    // FragmentPagerAdapter reuses an existing fragment from the manager, getItem
                    // is not called and callBack stays null.
                    callBack = (ActionCallBack) fragment;
                    data.putSerializable("model", model);
                    break;
                case 1:
                    fragment = UserStatusFragment.newInstance();
                    break;
                case 2:
                    fragment = RequirementListFragment.newInstance();
                    break;
            }
            fragment.setArguments(data);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

}
