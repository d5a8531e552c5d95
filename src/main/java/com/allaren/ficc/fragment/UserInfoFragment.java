/*
 * Shows another user's company, department, job title and city from a UserDetailModel passed in
 * the arguments, and runs a business-card exchange with that user. The model's cardstatus picks
 * the card state: "0" means a request is pending, "1" means cards are exchanged (the overlay and
 * button are hidden and the card image can be viewed), and any other value offers the exchange
 * button. Tapping that button sends action 2 through SwitchCardDL. onSuccess then rewrites
 * cardstatus from the reply code, so later taps see the new state, and forwards the reply once to
 * the host activity. The front and back labels choose which side of the card opens full screen.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.ViewImgAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.SwitchCardDL;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.UserDetailModel;
import com.allaren.ficc.model.resp.PersonActionResp;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.WebImageView;

public class UserInfoFragment extends BaseFragment implements ActionCallBack,View.OnClickListener{

    /**
     * Host activity cast to ActionCallBack; it gets at most one forwarded copy of each action-2
     * reply object.
     */
    private ActionCallBack callBack;

    private TextView tv_front;
    private TextView tv_back;
    private WebImageView iv_card;
    private TextView tv_card;
    private TextView tv_company;
    private TextView tv_department;

    private TextView tv_position;
    private TextView tv_city;
    /**
     * Read once in onCreate; onSuccess changes its cardstatus in place, and onClick reads that
     * changed value.
     */
    private UserDetailModel model;

    private SwitchCardDL switchCardDL;
    private View card_shadow;


    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments holding a serializable UserDetailModel under "model", and a host
        // activity that implements ActionCallBack, or the casts fail.
        model = (UserDetailModel) getArguments().getSerializable("model");
        callBack = (ActionCallBack) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        View frag_user = inflateContent(inflater, R.layout.frag_user_info);
        card_shadow = frag_user.findViewById(R.id.card_shadow);
        iv_card = (WebImageView) frag_user.findViewById(R.id.iv_card);
        tv_card = (TextView) frag_user.findViewById(R.id.tv_card);
        tv_company = (TextView) frag_user.findViewById(R.id.tv_company);
        tv_department = (TextView) frag_user.findViewById(R.id.tv_department);
        tv_position = (TextView) frag_user.findViewById(R.id.tv_position);
        tv_city = (TextView) frag_user.findViewById(R.id.tv_city);
        tv_front = (TextView) frag_user.findViewById(R.id.tv_front);
        tv_back = (TextView) frag_user.findViewById(R.id.tv_back);
        // Runs after every view is looked up, because setData writes to tv_card and card_shadow.
        setData();
        tv_front.setOnClickListener(this);
        tv_back.setOnClickListener(this);
        iv_card.setOnClickListener(this);
        tv_card.setOnClickListener(this);
        // Built with the shown user's id, which SwitchCardDL carries into each exchange request.
        switchCardDL = new SwitchCardDL(model.id);
        return frag_user;
    }

    private void setData(){
        if (model!=null){
            tv_company.setText(model.company_full);
            tv_department.setText(model.department_full);
            tv_position.setText(model.title);
            tv_city.setText(model.company_location);

            // For example, cardstatus "0" shows the "applied" label, "1" removes the overlay and
            // button, and null or any other value shows the exchange label.
            if ("0".equals(model.cardstatus)) {
                tv_card.setText("已申请");
            }else if("1".equals(model.cardstatus)){
                card_shadow.setVisibility(View.GONE);
                tv_card.setVisibility(View.GONE);
            }else {
                tv_card.setText("交换名片");
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        if (model!=null){
            if ("1".equals(model.cardstatus)||model.id.equals(UserManager.getUserId())) {
                tv_card.setVisibility(View.GONE);
                card_shadow.setVisibility(View.GONE);
                iv_card.setResizeImageUrl(model.card_front_url, iv_card.getWidth(), iv_card.getHeight());
            }
        }

    }

    @Override
    public void onSuccess(Object t, int type, String... id) {
        switch (type) {
            case 2:
                if(t instanceof PersonActionResp){
                    PersonActionResp resp = (PersonActionResp) t;
                    // Setting sended before forwarding means the same reply object is passed to
                    // the activity only once, even if it comes back through this method again.
                    if (!resp.result.sended&&callBack!=null) {
                        resp.result.sended = true;
                        callBack.onSuccess(t, type, id);
                    }
                    // Reply code "1" marks the request as pending, "3" marks the exchange as done
                    // and reveals the card, and "4" shows a toast that today's request limit is
                    // used up; other codes change nothing.
                    switch (resp.result.code) {
                        case "1":
                            tv_card.setText("已申请");
                            model.cardstatus="0";
                            break;
                        case "3":
                            model.cardstatus="1";
                            onFinishInflate();
                            card_shadow.setVisibility(View.GONE);
                            break;
                        case "4":
                            FiccAlert.showToast(mContext,"您今天的名片申请次数已用完，请明天再来");
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onFailed(VolleyError error) {
        // Only the "not_login" and "not_verify" messages are handled: the first opens the login
        // screen, the second asks the user to finish verification. All other errors are dropped
        // silently.
        if ("not_login".equals(error.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(error.getMessage())) {
            FiccUtil.showAlert("认证完成才能交换名片",mContext);
        }
    }

    /**
     * Card side for the full-screen viewer: 0 is front and 1 is back. It starts at 0 and is set
     * only by the front and back labels.
     */
    private int current;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_front:
                current = 0;
                break;
            case R.id.tv_back:
                current = 1;
                break;
            case R.id.iv_card:
                // The viewer opens only under the same condition onFinishInflate uses to show the
                // card image.
                if ("1".equals(model.cardstatus)||model.id.equals(UserManager.getUserId())){
                    String url;
                    if (current==0){
                        url = model.card_front_url;
                    }else
                        url = model.card_back_url;
                    startActivity(new Intent(mContext, ViewImgAct.class).putExtra("url", url));
                }

                break;
            case R.id.tv_card:
                // A pending request ("0") gets an alert that another request is allowed after 7
                // days, an exchanged card ("1") does nothing, and every other status sends a new
                // exchange request.
                if ("0".equals(model.cardstatus)) {
                    FiccUtil.showPositiveAlert("您已经申请过，7天之后才可以再次申请", mContext);
                } else if (!"1".equals(model.cardstatus)) {
                    switchCardDL.doAction(2,
                            this);
                }
                break;
        }
    }
}
