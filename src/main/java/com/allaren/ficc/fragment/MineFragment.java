/*
 * Shows the signed-in user's profile card and a menu of rows that open other screens. The card is
 * filled from the user record in UserManager by setUpView. setUpView runs once when the view is
 * built and again when an account or verification event arrives on the event bus. The verification
 * status decides what the card shows: a verified badge, an apply button or a waiting label. All
 * menu rows share one click handler, which logs an analytics event for most rows before opening
 * the matching activity. initView must run before setUpView, because setUpView writes to the views
 * that initView looks up.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.ArticleAct;
import com.allaren.ficc.act.CardsAct;
import com.allaren.ficc.act.ChoosePropertyAct;
import com.allaren.ficc.act.CollectListAct;
import com.allaren.ficc.act.FansListAct;
import com.allaren.ficc.act.InviteAct;
import com.allaren.ficc.act.MyFollowListAct;
import com.allaren.ficc.act.MyPubRequireAct;
import com.allaren.ficc.act.StatusAct;
import com.allaren.ficc.act.UserAuthAct;
import com.allaren.ficc.act.UserInfoAct;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.UserModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.view.WebImageView;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

public class MineFragment extends BaseFragment implements View.OnClickListener{
	private TextView tv_unit,tv_to_verify,tv_name,tv_verify;
	private RelativeLayout rl_info,rl_requirement,rl_collect,rl_status,rl_article,rl_card,rl_fav,rl_follow,rl_fans,rl_invite;
	/**
	 * The last user record read from UserManager. The apply button's listener reads this field at
	 * click time, so it sees the status from the latest refresh.
	 */
	private UserModel userModel;
	private ImageView iv_icon;
	private LinearLayout ll_verified;
    private WebImageView iv_avatar;
	public static MineFragment newInstance(){
		return new MineFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		// initView has to come first, because it binds the view fields that setUpView writes to.
		View frag_mine=initView(inflater);
		setUpView();
		return frag_mine;
	}

	@Override
	protected boolean needEventBus() {
		return true;
	}

	@Subscribe
	public void onRecIntent(Intent intent){
		// Account and verification events rebuild the whole card from a fresh user record. A new
		// head image swaps only the avatar. Logout resets the avatar and clears the name, label
		// and company text, but leaves the badge and button visibility as they were.
		switch (intent.getAction()){
            case "phone_login_success":
            case "weixin_login_success":
            case "apply_verify_success":
            case "verify_failed":
            case "verify_success":
            case "refresh_user_info":
                userModel=UserManager.getUserInfo();
                setUpView();
                break;
            case "update_user_head_img":
                iv_avatar.setCycleImageUrl(UserManager.getUserInfo().headimg);
                break;
            case "logout":
                iv_avatar.setImageResource(R.drawable.avatar_small);
                tv_name.setText("");
                tv_verify.setText("未认证");
                tv_unit.setText("");
                break;
		}
	}

    private void setUpView(){
        userModel=UserManager.getUserInfo();
        // Falls back to the nickname when no real name is set. For unverified users the else
        // branch below replaces this with the nickname anyway.
        tv_name.setText(TextUtils.isEmpty(userModel.name)?userModel.nickname:userModel.name);
        tv_unit.setText(userModel.company_full);

        if (TextUtils.isEmpty(userModel.headimg))
            iv_avatar.setImageResource(R.drawable.avatar_small);
        else
            iv_avatar.setCycleImageUrl(userModel.headimg);

        // Statuses 2 and 5 count as verified. Every other value hides the badge and icon and shows
        // the verify button, whose look is chosen by the switch below.
        if (userModel.status == 2||userModel.status == 5){
            ll_verified.setVisibility(View.VISIBLE);
            tv_to_verify.setVisibility(View.GONE);
            tv_verify.setText("实名认证");
            iv_icon.setVisibility(View.VISIBLE);
        }else{
            ll_verified.setVisibility(View.GONE);
            iv_icon.setVisibility(View.GONE);
            tv_name.setText(userModel.nickname);
            tv_to_verify.setVisibility(View.VISIBLE);
            // Status 0 or 3 offers to apply. Status 1 or 4 shows a waiting label and asks
            // UserManager to check the verification state again. Any other value keeps the
            // button's earlier text, background and listener.
            switch (userModel.status){
                case 0:
                case 3:
                    tv_to_verify.setBackgroundResource(R.drawable.shape_round_fill_blue_rect);
                    tv_to_verify.setText("申请认证");
                    tv_to_verify.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The status is checked again at click time because this listener
                            // stays attached after the status moves on, for example from 0 to 1. A
                            // tap on the waiting label then does nothing.
                            if (userModel.status==0||userModel.status==3)
                                FiccToAct.toAct(mContext,UserAuthAct.class);
                        }
                    });
                    break;
                case 1:
                case 4:
                    tv_to_verify.setBackgroundResource(R.drawable.shape_fill_gray_btn_normal);
                    tv_to_verify.setText("等待认证");
                    UserManager.checkVerifyStatus();
                    break;
            }
        }
    }

	private View initView(LayoutInflater inflater) {
		View root=inflater.inflate(R.layout.frag_mine,null);
        iv_avatar= (WebImageView) root.findViewById(R.id.iv_avatar);
        iv_icon = (ImageView) root.findViewById(R.id.iv_icon);
        tv_name = (TextView) root.findViewById(R.id.tv_name);
        tv_verify = (TextView) root.findViewById(R.id.tv_verify);
		tv_unit = (TextView) root.findViewById(R.id.tv_unit);
		tv_to_verify = (TextView) root.findViewById(R.id.tv_to_verify);
        rl_info= (RelativeLayout) root.findViewById(R.id.rl_info);
		rl_requirement = (RelativeLayout) root.findViewById(R.id.rl_requirement);
		rl_status = (RelativeLayout) root.findViewById(R.id.rl_status);
        rl_article= (RelativeLayout) root.findViewById(R.id.rl_article);
        rl_card= (RelativeLayout) root.findViewById(R.id.rl_card);
        rl_follow= (RelativeLayout) root.findViewById(R.id.rl_follow);
		rl_fav = (RelativeLayout) root.findViewById(R.id.rl_fav);
        rl_fans= (RelativeLayout) root.findViewById(R.id.rl_fans);
        rl_collect = (RelativeLayout) root.findViewById(R.id.rl_collect);
        rl_invite = (RelativeLayout) root.findViewById(R.id.rl_invite);
        ll_verified = (LinearLayout) root.findViewById(R.id.ll_verified);
		// Every menu row routes to onClick, which tells the rows apart by view id.
		rl_fav.setOnClickListener(this);
		rl_info.setOnClickListener(this);
		rl_requirement.setOnClickListener(this);
		rl_article.setOnClickListener(this);
		rl_card.setOnClickListener(this);
		rl_fans.setOnClickListener(this);
		rl_follow.setOnClickListener(this);
		rl_status.setOnClickListener(this);
		rl_collect.setOnClickListener(this);
		rl_invite.setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		// Most rows log an analytics event before opening their screen, but the article and
		// property rows open theirs without logging. The requirement, article and property rows
		// start their activity directly, and the others go through FiccToAct.
		switch (v.getId()){
			case R.id.rl_requirement:
				MobclickAgent.onEvent(mContext, "tap_usercenter_myneed");
				startActivity(new Intent(mContext, MyPubRequireAct.class));
				break;
			case R.id.rl_invite:
				MobclickAgent.onEvent(mContext, "tap_usercenter_invite");
				FiccToAct.toAct(mContext, InviteAct.class);
				break;
			case R.id.rl_info:
				MobclickAgent.onEvent(mContext, "userinfo");
				FiccToAct.toAct(mContext,UserInfoAct.class);
				break;
			case R.id.rl_status:
				MobclickAgent.onEvent(mContext, "tap_usercenter_myactive");
				FiccToAct.toAct(mContext, StatusAct.class);
				break;
			case R.id.rl_article:
				startActivity(new Intent(mContext, ArticleAct.class));
				break;
			case R.id.rl_collect:
				MobclickAgent.onEvent(mContext, "tap_usercenter_mycollect");
				FiccToAct.toAct(mContext, CollectListAct.class);
				break;
			case R.id.rl_card:
				MobclickAgent.onEvent(mContext, "tap_usercenter_mycard");
				FiccToAct.toAct(mContext, CardsAct.class);
				break;
			case R.id.rl_follow:
				MobclickAgent.onEvent(mContext, "tap_usercenter_myfollow");
				FiccToAct.toAct(mContext, MyFollowListAct.class);
				break;
			case R.id.rl_fans:
				MobclickAgent.onEvent(mContext, "tap_usercenter_myfans");
				FiccToAct.toAct(mContext, FansListAct.class);
				break;
			case R.id.rl_fav:
				startActivity(new Intent(mContext,ChoosePropertyAct.class));
				break;
		}
	}
}
