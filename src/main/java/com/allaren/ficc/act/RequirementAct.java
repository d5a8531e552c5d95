/*
 * Shows one requirement post, either taken ready-made from the launching Intent or fetched by id
 * from the "/need" endpoint, and fills the header, tags, browse strip and bottom action buttons
 * from it in setData. The owner and everyone else see different controls. Owners can close the
 * post with a PUT request, which sets status 3 and broadcasts "action_close_req" on the app bus.
 * Bottom buttons report back through the ActionCallBack type codes handled in onSuccess. The mData
 * and mId fields are shared by every handler, so setData must not run before mData is set.
 */
package com.allaren.ficc.act;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.PropertyModel;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.model.resp.RequirementDetailResp;
import com.allaren.ficc.model.resp.ViewsResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.ShareUtil;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.AttrsLayout;
import com.allaren.ficc.view.SharePopWindow;
import com.allaren.ficc.view.ViewsLayout;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class RequirementAct extends BaseAct implements View.OnClickListener, AttrsLayout.OnTagClickListener, ActionCallBack {
    /**
     * Null until handleIntent finds a "data" extra or requestData loads the post; handlers that
     * dereference it are only wired up inside setData.
     */
    private RequireListModel mData;
    private View rl_requirement;
    private WebImageView iv_avatar;
    private TextView tv_name, tv_verify, tv_cname, tv_unit, tv_desc, tv_time, tv_close;
    private AttrsLayout al_tags;
    private ViewsLayout vl_views;
    private LinearLayout ll_bottom, ll_edit, ll_tags;//他人需求的底部按钮；我发布的需求的修改；标签
    private ActionButton ab_call, ab_msg, ab_collect;
    /**
     * Set while a close request is in flight, so repeated taps on tv_close send only one PUT.
     */
    private boolean closing;
    private String mId;
    private SharePopWindow sharePopWindow;
    private ShareUtil.ShareInfo shareInfo;
    private ClipboardManager clipboardManager;
    /**
     * How many 40dp avatar slots fit across the screen; set in onCreate before addViewCount reads
     * it.
     */
    private int count;
    /**
     * Total browse records reported by the server; vl_views taps open the full list only when it
     * is above zero.
     */
    private int totalCount;
    private LinearLayout ll_mine;
    private static final int PER_WIDTH = 40;//dp

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_requirement);
        setTitle("需求详情");
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Views must be bound before setData or the response callbacks touch them.
        initView();
        int width = FiccUtil.getPXbyDP(this, PER_WIDTH);
        // Screen width minus one slot, divided by the slot width. Example: 1080px at density 3
        // gives 120px slots, so (1080 - 120) / 120 = 8.
        count = (FiccUtil.getWH(this)[0] - width) / width;
        // A post passed in the Intent is shown at once; otherwise it is loaded by mId.
        if (mData != null) {
            setData();
        } else {
            requestData();
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Id lookup order: the model's own id, then an "id" extra, then the "id" query parameter
        // of the launching data URI.
        mData = (RequireListModel) intent.getSerializableExtra("data");
        if (mData == null) {
            mId = intent.getStringExtra("id");
            if (TextUtils.isEmpty(mId))
                mId = getIntent().getData().getQueryParameter("id");
        } else {
            mId = mData.id;
        }
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    @Override
    protected View getViewHideErro() {
        return rl_requirement;
    }

    @Override
    protected boolean needShadowView() {
        return true;
    }

    private void setData() {
        addViewCount();
        // Only the posting user gets ll_mine (edit and close); other users get the call, message
        // and collect buttons.
        if (mData.uid.equals(UserManager.getUserId())) {
            ll_mine.setVisibility(View.VISIBLE);
        } else {
            ll_bottom.setVisibility(View.VISIBLE);//展现底部三个按钮
        }
        if (TextUtils.isEmpty(mData.headimg)) {
            iv_avatar.setBackgroundResource(R.drawable.avatar_small);
        } else {
            iv_avatar.setCycleImageUrl(mData.headimg);
        }
        tv_name.setText(mData.name);
        tv_unit.setText(mData.company_full);
        tv_desc.setText(mData.content);
        //设置标签
        if (mData.propertyData != null && mData.propertyData.size() != 0) {
            ll_tags.setVisibility(View.VISIBLE);
            al_tags.setData(mData.propertyData, this);
            al_tags.setOnTagClickListener(this);
        } else {
            ll_tags.setVisibility(View.GONE);
        }
        tv_cname.setText(mData.cname);
        // itime must be a numeric string, or Long.parseLong throws NumberFormatException here.
        tv_time.setText(TimeUtil.getTimeCommentFormat(Long.parseLong(mData.itime)));
        //底部三个按钮
        ab_call.setState(ActionButtonController.State.CALL, this, mData.uid, mData.id);
        ab_msg.setState(mData.uid, ActionButtonController.State.MSG, this);
        // The collect button starts as collected only when is_collect is exactly "1".
        ab_collect.setState(mData.id, "1".equals(mData.is_collect) ? ActionButtonController.State.COLLECTED : ActionButtonController.State.COLLECT, this);

        ab_call.setEvent("tap_needdetail_call");
        ab_msg.setEvent("tap_needdetail_sendmessage");
        ab_collect.setEvent("tap_needdetail_collect");

        tv_desc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The chosen option comes back in onActivityResult, which copies the description
                // to the clipboard.
                startActivityForResult(new Intent(mContext, OptionDialogAct.class), ChatActivity.RESULT_CODE_COPY);
                return true;
            }
        });
        // Status 3 marks a closed post: ll_mine is shown with the closed label and no edit entry,
        // and the share icon is never added.
        if (mData.status == 3) {
            ll_mine.setVisibility(View.VISIBLE);
            ll_edit.setVisibility(View.GONE);
            tv_close.setText("已关闭");
        } else {
            setRightIcon(R.drawable.ic_top_share);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_avatar:
                MobclickAgent.onEvent(this, "tap_needdetail_header");
                FiccToAct.toActById(mContext, UserDetailAct.class, mData.uid);
                break;
            case R.id.tv_close:
                // Skips the request if one is already running or the post is already closed.
                if (!closing && mData.status != 3) {
                    close();
                }
                break;
            case R.id.ll_edit:
                if (mData.status != 3) {
                    mContext.startActivity(new Intent(mContext, PubRequirementAct.class).putExtra("id", mData.id).putExtra("content", mData.content));
                }
                break;
            case R.id.vl_views:
                MobclickAgent.onEvent(this, "tap_needdetail_browselist");
                if (totalCount > 0)
                    startActivity(new Intent(mContext, ViewsAct.class).putExtra("id", mData.id).putExtra("count", totalCount));
                break;
            case R.id.tv_cname:
                FiccToAct.toActById(mContext, RequirementListAct.class, mData.cid);
                break;
        }
    }

    private void close() {
        closing = true;
        HashMap<String, Object> params = new HashMap<>();
        // The server gets the id as an int, so a non-numeric id throws NumberFormatException
        // before any request is sent.
        params.put("id", Integer.parseInt(mData.id));
        params.put("status", 3);
        FiccRequest.getInstance().put("/need", params, BaseResp.class, new Response.Listener<BaseResp>() {
                    @Override
                    public void onResponse(BaseResp response) {
                        // Reset on both success and error so the user can try again after a
                        // failure.
                        closing = false;
                        FiccAlert.showToast(mContext, "关闭成功");
                        tv_close.setText("已关闭");
                        mData.status = 3;
                        setRightIcon(-1);
                        ll_edit.setVisibility(View.GONE);
                        // Other screens are told which post was closed; onRecIntent below handles
                        // the same action.
                        FiccApp.getBus().post(new Intent("action_close_req").putExtra("id", mData.id));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        closing = false;
                    }
                }
        );
    }

    @Override
    protected void on_right_click() {
        if (mData != null) {
            // The popup and share data are built once, on the first tap, and reused after that.
            if (sharePopWindow == null) {
                sharePopWindow = new SharePopWindow(mContext, ll_root.getWidth(), ll_root.getHeight());
                shareInfo = new ShareUtil.ShareInfo();
                shareInfo.title = !TextUtils.isEmpty(mData.content) ? getShareText() : "领金，不仅是一个金融圈";
                shareInfo.desc = shareInfo.title;
                // Share link is a stored URL prefix with the post id appended; an empty prefix
                // leaves just the id.
                shareInfo.url = SharedPreferencesUtil.instance().getStringExtra("share_url", "") + mData.id;
                shareInfo.img = R.drawable.ic_share_icon;
            }
            sharePopWindow.share(getShadowView(), shareInfo);
            MobclickAgent.onEvent(this, "tap_needdetail_share");
        }
    }

    private String getShareText() {
        // Caps the share title at 30 characters: a 45-character description gives its first 30,
        // and a 20-character one is used whole.
        return mData.content.length() > 30 ? mData.content.substring(0, 30) : mData.content;
    }

    private void initView() {
        rl_requirement = findViewById(R.id.rl_requirement);
        iv_avatar = (WebImageView) findViewById(R.id.iv_avatar);
        iv_avatar.setOnClickListener(this);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        tv_cname = (TextView) findViewById(R.id.tv_cname);
        tv_cname.setOnClickListener(this);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_desc = (TextView) findViewById(R.id.tv_desc);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_close = (TextView) findViewById(R.id.tv_close);
        tv_close.setOnClickListener(this);
        al_tags = (AttrsLayout) findViewById(R.id.al_tags);
        vl_views = (ViewsLayout) findViewById(R.id.vl_views);
        vl_views.setOnClickListener(this);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        ll_edit = (LinearLayout) findViewById(R.id.ll_edit);
        ll_edit.setOnClickListener(this);
        ll_tags = (LinearLayout) findViewById(R.id.ll_tags);
        ll_mine = (LinearLayout) findViewById(R.id.ll_mine);
        ab_call = (ActionButton) findViewById(R.id.ab_call);
        ab_msg = (ActionButton) findViewById(R.id.ab_msg);
        ab_collect = (ActionButton) findViewById(R.id.ab_collect);
    }

    @Override
    public void onTagClick(Object tag) {
        // AttrsLayout hands back the PropertyModel it was given in setData; its pid opens the
        // matching requirement list.
        PropertyModel model = (PropertyModel) tag;
        FiccToAct.toActById(mContext, RequirementListAct.class, model.pid);
    }

    private void requestData() {
        loading(true);
        Map<String, Object> params = new HashMap<>();
        params.put("id", mId);
        FiccRequest.getInstance().get("/need", params, RequirementDetailResp.class, new Response.Listener<RequirementDetailResp>() {
                    @Override
                    public void onResponse(RequirementDetailResp response) {
                        loading(false);
                        // Only the first result is used; an empty or null list shows the empty
                        // view, as a network error does.
                        if (response.result != null && response.result.size() > 0) {
                            mData = response.result.get(0);
                            setData();
                        } else {
                            showEmptyView("数据获取异常");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading(false);
                        showEmptyView("数据获取异常");
                    }
                }
        );
    }

    //增加浏览的人次并获取浏览列表
    private void addViewCount() {
        Map<String, Object> params = new HashMap<>();
        params.put("start", "0");
        // Requests count - 2 avatars, so 6 when count is 8.
        params.put("length", String.valueOf(count - 2));
        params.put("nid", mId);
        // Logged-in viewers send their id with isadd "1" so the visit is recorded; guests only
        // read the list.
        if (UserManager.isLogin()) {
            params.put("uid", UserManager.getUserInfo().id);
            params.put("isadd", "1");
        } else {
            params.put("uid", "-1");//游客id设置为“-1”
            params.put("isadd", "0");
        }
        FiccRequest.getInstance().get("/browse", params, ViewsResp.class, new Response.Listener<ViewsResp>() {
                    @Override
                    public void onResponse(ViewsResp response) {
                        if (response.result != null && response.result.data != null) {
                            totalCount = response.result.recordsTotal;
                            // The last argument marks more viewers than shown: with count 8 it is
                            // true once recordsTotal exceeds 7.
                            vl_views.setData(mData.browse, response.result.data, response.result.recordsTotal > count - 1);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        switch (intent.getAction()) {
            case "action_static_collect":
                // Collect-state changes made elsewhere are fed into onSuccess with their type and
                // ids, so codes 4 and 5 update this screen's collect button.
                onSuccess(null, intent.getIntExtra("type", -1), intent.getStringArrayExtra("id"));
                break;
            case "action_close_req":
                tv_close.setText("已关闭");
                mData.status = 3;
                // Unlike close(), this disables ll_edit rather than hiding it.
                ll_edit.setEnabled(false);
                setRightIcon(-1);
                break;
        }
    }

    //底栏三个按钮
    @Override
    public void onSuccess(Object t, int type, String... id) {
        // Type codes are those that the ActionButtons and CallDL pass to this callback; codes not
        // listed here are ignored.
        switch (type) {
            case 4:
                // 4 and 5 set the collect button's state to collected or uncollected.
                ab_collect.setState(mData.id, ActionButtonController.State.COLLECTED, this);
                break;
            case 5:
                ab_collect.setState(mData.id, ActionButtonController.State.COLLECT, this);
                break;
            case 6:
                // For type 6 the payload t is the phone number string.
                FiccUtil.call((String) t, this, null);
                break;
            case 7:
                // Type 7 opens a chat, but not with the viewer's own post.
                if (mData.uid.equals(UserManager.getUserInfo().id)) {
                    FiccAlert.showToast(mContext, "这是你的需求");
                    return;
                }
                // The chat contact is keyed as "user" plus the poster's uid and is created from
                // the post's data if absent.
                if (EMManager.getInstance().getContact("user" + mData.uid) == null) {
                    EMManager.getInstance().createNewContact(mData.uid,
                            mData.headimg, "user" + mData.uid, mData.name, mData.tel);
                }
                // A chat opens only after chat login; otherwise a login check runs and the tap
                // does nothing else.
                if (UserManager.isHxLogin()) {
                    FiccToAct.toActSingleTask(mContext, new Intent(mContext, ChatActivity.class).putExtra("require", mData));
                } else {
                    UserManager.checkLogin();
                }
                break;
            case 13:
                // Type 13 records a finished call for the given ids.
                CallDL.record_call(id, 1);
                break;
            case 12:
                CallResp resp = (CallResp) t;
                // Type 12 dials the number from CallResp and passes 10 minus the calls used: 3
                // used gives 7.
                FiccUtil.call(resp.result.tel, 10 - resp.result.times, this, this, id);
                break;
        }
    }

    @Override
    public void onFailed(VolleyError error) {
        // "not_login" opens the login screen and "not_verify" runs the limit check; any other
        // message is shown as a toast.
        if("not_login".equals(error.getMessage())){
            FiccToAct.toAct(mContext,LoginAct.class);
        }
        else if("not_verify".equals(error.getMessage())){
            FiccUtil.checkLimit(mContext,"","");
        }
        else{
            FiccAlert.showToast(mContext,error.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK copies the description; requestCode is not checked.
        if (resultCode == RESULT_OK) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, mData.content));
            FiccAlert.showToast(mContext, "已复制到剪切板");
        }
    }
}
