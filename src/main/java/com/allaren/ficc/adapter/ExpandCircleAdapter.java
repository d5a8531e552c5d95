/*
 * Feeds an expandable list in which each group is one feed entry and its children are that entry's
 * comments, plus an optional trailing row that shows how many more comments exist. setData fills a
 * list of FeedListModel. getGroupView inflates a layout for each feed type and binds it through a
 * ViewHolders, which pairs a content holder chosen by type with a PersonInfoHolder; it also sets
 * up the follow ActionButton from the ActionCallBack given to setCallBack. An event-name prefix is
 * kept on the adapter and used for analytics event names. It is copied into group holders only
 * when they are created, so setEvent should be called before the list first draws.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.act.ViewImgAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.IEventListener;
import com.allaren.ficc.biz.PersonInfoHolder;
import com.allaren.ficc.biz.ShowCommentListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CommentListModel;
import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.FeedListModel;
import com.allaren.ficc.model.FeedModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脉适配器
 */

public class ExpandCircleAdapter extends BaseExpandableListAdapter implements IEventListener{
    private Context mContext;
    /**
     * Never null: it is created in the constructor and afterwards only cleared or appended to,
     * never reassigned.
     */
    private List<FeedListModel> mList;
    /**
     * Prefix for analytics event names; holders and click handlers append suffixes such as
     * "header", "follow", "comment" or "needItem".
     */
    private String mEvent;

    /**
     * Passed to every content holder; its show method is called when a feed's comment button is
     * tapped.
     */
    private ShowCommentListener mListener;
    private LayoutInflater mInflater;

    public ExpandCircleAdapter(Context c,ShowCommentListener listener){
        mListener = listener;
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        mList = new ArrayList<>();
    }

    /**
     * Read on every group bind rather than stored in holders, so a new callback applies to
     * recycled views on the next redraw; while it is null, every follow button is hidden.
     */
    public void setCallBack(ActionCallBack cb){
        callBack=cb;
    }
    /**
     * Page 0 replaces the list, as on a refresh, and any other page appends, as on load-more. For
     * example, setData(tenItems, 0) followed by setData(fiveItems, 1) leaves fifteen groups.
     */
    public void setData(List<FeedListModel> data,int page){
        if(page==0){
            mList.clear();
        }
        mList.addAll(data);
        this.notifyDataSetChanged();
    }

    /**
     * Empties the list and redraws, so the list shows no groups.
     */
    public void clear(){
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mList==null?0:mList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // No comment block gives zero children. When next is null the count is comment_nums.
        // Otherwise it is the loaded comments plus one row; for example, 3 loaded comments with
        // next set give 4 children, and getChildType makes the last of them the "more" row.
        return mList.get(groupPosition).comment==null?0: mList.get(groupPosition).comment.next==null? mList.get(groupPosition).comment.comment_nums: mList.get(groupPosition).comment.comments.size()+1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Valid only for positions inside the loaded comments; getChildView calls it only for view
        // type 0.
        return mList.get(groupPosition).comment.comments.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are simply positions, so they change when the data changes, which
        // matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Feed types 1 to 4 map to view types 0 to 3, matching getGroupTypeCount; any other feed
        // type gets the status layout (see getGroupView), so it shares the status view type 1.
        // Recycled group views are therefore only reused for the same layout, so the cast
        // holder's content fields fit its layout.
        int type=((FeedListModel)getGroup(groupPosition)).feed.type;
        // Feed type 3 gives view type 2, while type 7 falls back to 1 and shares the status
        // layout.
        return type>=1&&type<=4?type-1:1;
    }

    @Override
    public int getGroupTypeCount() {
        return 4;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        CommentListModel model=((FeedListModel)getGroup(groupPosition)).comment;
        // A child is the "more" row only when it sits just past the loaded comments and fewer
        // comments are loaded than the total. With 3 loaded out of 10, position 3 is type 1; with
        // 3 loaded out of 3, it is type 0.
        return childPosition== model.comments.size()&&model.comments.size()< model.comment_nums?1:0;
    }

    @Override
    public int getChildTypeCount() {
        // Two child layouts, a comment row and a "more" row; keeping this in step with
        // getChildType stops a recycled view of one kind from being handed to the other.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The inflated layout and the holder both come from feed.type, with the status layout as
        // the fallback for unknown types. This must agree with getGroupType, because a recycled
        // convertView is reused with its existing holder.
        final FeedListModel model=(FeedListModel)getGroup(groupPosition);
        ViewHolders holders;
        if(convertView==null){
            switch (model.feed.type){
                case 1:
                    convertView=mInflater.inflate(R.layout.item_circle_requirement,parent,false);
                    break;
                case 2:
                    convertView=mInflater.inflate(R.layout.item_circle_status,parent,false);
                    break;
                case 3:
                    convertView=mInflater.inflate(R.layout.item_circle_switch,parent,false);
                    break;
                case 4:
                    convertView=mInflater.inflate(R.layout.item_circle_follow,parent,false);
                    break;
                default:
                    convertView=mInflater.inflate(R.layout.item_circle_status,parent,false);
                    break;
            }
            holders=new ViewHolders(convertView,model.feed.type, mListener);
            // The event prefix is copied into the holders only here, at creation; a recycled view
            // keeps the prefix it was built with.
            holders.setEvent(getEvent());
            convertView.setTag(holders);

        }else{

            holders=(ViewHolders)convertView.getTag();
        }
        // Rebinding on every call, new or recycled, is what points the holder's click handlers at
        // the current feed.
        holders.setData(model);
        // The follow button is hidden when there is no callback or when the feed's author is the
        // logged-in user, since there is no one to follow.
        if(callBack==null||model.feed.user.uid.equals(UserManager.getUserId())){
            holders.contentHolder.ab_p_info.setVisibility(View.GONE);
        }else{
            holders.contentHolder.ab_p_info.setVisibility(View.VISIBLE);
            ActionButtonController.State state;
            // Both flags equal to 1 means a mutual follow. m_status 1 alone means FOLLOWED. Any
            // other combination, such as 0 and 1, means FOLLOW.
            if(model.feed.m_status==1&&model.feed.o_status==1){
                state= ActionButtonController.State.FOLLOW_BOTH;
            } else if(model.feed.m_status==1){
                state= ActionButtonController.State.FOLLOWED;
            }else{
                state= ActionButtonController.State.FOLLOW;
            }
            if(!UserManager.isLogin()){//假如没登录的情况下先显示未关注
                state= ActionButtonController.State.FOLLOW;
            }
            // The state is set on each bind because a recycled button may still hold another
            // user's state.
            holders.contentHolder.ab_p_info.setState(model.feed.user.uid,state,callBack);
            if(!TextUtils.isEmpty(getEvent())){
                holders.contentHolder.ab_p_info.setEvent(getEvent() + "follow");
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        // The type is computed before inflating, so a new view gets the layout that the later
        // binding branch expects.
        int type=getChildType(groupPosition,childPosition);
        if(convertView==null){
            holder=new ChildHolder();
            switch (type){
                case 0://item_comment
                    convertView=mInflater.inflate(R.layout.item_comment,parent,false);
                    holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
                    holder.tv_unit=(TextView)convertView.findViewById(R.id.tv_unit);
                    holder.tv_content=(TextView)convertView.findViewById(R.id.tv_content);
                    holder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
                    holder.tv_reply=(TextView)convertView.findViewById(R.id.tv_reply);
                    holder.iv_avatar=(WebImageView)convertView.findViewById(R.id.iv_avatar);
                    break;
                case 1://item_comment_more
                    convertView=mInflater.inflate(R.layout.item_comment_more,parent,false);
                    holder.tv_count=(TextView)convertView.findViewById(R.id.tv_count);
                    break;
            }
            // The same ChildHolder class serves both layouts; only the fields found in the
            // inflated layout are non-null, tv_count for the "more" row and the others for a
            // comment row.
            convertView.setTag(holder);
        }else{
            holder=(ChildHolder)convertView.getTag();
        }
        if(type==0){
            final CommentModel model=(CommentModel) getChild(groupPosition,childPosition);
            // Comments that arrive without a feed id take it from their group. This writes into
            // the shared model, so the id remains for later uses of that comment.
            if(TextUtils.isEmpty(model.feed_id)){
               FeedListModel feedListModel=(FeedListModel)getGroup(groupPosition);
                model.feed_id=feedListModel.feed.feed_id;
            }
            // A new listener is attached on every bind so that it captures this row's comment;
            // reusing the old one would open the previous occupant's profile.
            holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext,getEvent()+"header");
                    FiccToAct.toActById(v.getContext(),UserDetailAct.class,model.f_uid);
                }
            });
            // Every field is set on both branches, so a recycled row never shows leftover values.
            // An empty company still goes through setText so that the old unit text is cleared.
            if(TextUtils.isEmpty(model.f_img)){
                holder.iv_avatar.setImageResource(R.drawable.avatar_small);
            }else{
                holder.iv_avatar.setCycleImageUrl(model.f_img);
            }
            holder.tv_time.setText(TimeUtil.getTimeCommentFormat(model.comment_time));
            holder.tv_content.setText(model.content);
            if(!TextUtils.isEmpty(model.f_company)){
                holder.tv_unit.setText("@"+model.f_company);
            }else{
                holder.tv_unit.setText(model.f_company);
            }
            holder.tv_name.setText(model.f_name);

            // The reply prefix is shown only when the comment answers a named user.
            if(!TextUtils.isEmpty(model.t_name)){
                holder.tv_reply.setVisibility(View.VISIBLE);
                holder.tv_reply.setText(buildReply(model.t_name));
            }else{
                holder.tv_reply.setVisibility(View.GONE);
            }

        }else{
            FeedListModel feedListModel=(FeedListModel)getGroup(groupPosition);
            // The hidden remainder is the total minus the loaded comments; for example, 10 total
            // with 3 loaded shows "更多7条评论".
            holder.tv_count.setText("更多"+(feedListModel.comment.comment_nums-feedListModel.comment.comments.size())+"条评论");
        }
        return convertView;
    }
    /**
     * Builds the reply prefix "回复" + name + "：" and colours only the name. The span starts at 2,
     * after the two-character "回复", and ends at name.length()+2; for the name "abc" that colours
     * indices 2 to 5 of "回复abc：".
     */
    public SpannableString buildReply(String name){
        SpannableString ss=new SpannableString("回复"+name+"：");
        ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_blue)),2,name.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Null until setCallBack is called, and getGroupView hides the follow button while it is null.
     */
    private ActionCallBack callBack;
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Binds one group view by delegating to a content holder chosen from the feed type, the same
     * mapping that getGroupView uses for layouts, and to a PersonInfoHolder that is given the
     * FeedModel.
     */
    static class ViewHolders implements IEventListener{
        private ContentHolder contentHolder;
        private PersonInfoHolder personInfoHolder;
        /**
         * The type must match the layout that was inflated for this view, since each content
         * holder looks up ids that exist only in its own layout.
         */
        public  ViewHolders(View view,int type,ShowCommentListener listener){
            switch (type){
                case 1://requirement
                    contentHolder=new RequireHolder(view, listener);
                    break;
                case 2://status
                    contentHolder=new StatusHolder(view, listener);
                    break;
                case 3://switch
                    contentHolder=new SwitchHolder(view, listener);
                    break;
                case 4://follow
                    contentHolder=new FollowHolder(view, listener);
                    break;
                default:
                    contentHolder=new StatusHolder(view, listener);
                    break;
            }
            personInfoHolder=new PersonInfoHolder(view);
        }
        public  void setData(FeedListModel model){
            contentHolder.setData(model);
            personInfoHolder.setData(model.feed);
        }

        @Override
        public String getEvent() {
            // Always returns null; setEvent forwards the prefix to the two inner holders rather
            // than storing it here.
            return null;
        }

        @Override
        public void setEvent(String event) {
            personInfoHolder.setEvent(event);
            contentHolder.setEvent(event);
        }
    }

    /**
     * Shows a requirement feed: its text, a category icon and a tap target that opens the
     * requirement page.
     */
    static  class RequireHolder extends ContentHolder{
        public LinearLayout ll_require;
        public TextView tv_content;
        public TextView tv_action;
        public WebImageView iv_s_icon;
        public RequireHolder(View view,ShowCommentListener listener){
            super(view,listener);
            ll_require=(LinearLayout)view.findViewById(R.id.ll_require);
            tv_content=(TextView)view.findViewById(R.id.tv_content);
            tv_action=(TextView)view.findViewById(R.id.tv_action);
            iv_s_icon=(WebImageView)view.findViewById(R.id.iv_s_icon);

            ll_require.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // model is the FeedModel kept by ContentHolder.setData and is read when the
                    // tap happens, so a recycled view opens the feed that is currently bound.
                    FiccToAct.toActById(v.getContext(),RequirementAct.class,model.info.id);
                    MobclickAgent.onEvent(v.getContext(),getEvent() + "needItem");
                }
            });
        }

        @Override
        public void setData(FeedListModel model) {
            super.setData(model);
            tv_content.setText(model.feed.info.content);

            // The category icon is looked up only when the feed has a category id; a missing id,
            // or a lookup that returns an empty string, falls back to the launcher icon.
            String icon="";
            if(!TextUtils.isEmpty(model.feed.info.sid)){
                icon= SiftUtil.getCatogeryIcon(model.feed.info.sid);
            }
            if(TextUtils.isEmpty(icon)){
                iv_s_icon.setImageResource(R.mipmap.ic_launcher);
            }else{
                iv_s_icon.setImageUrl(icon);
            }
        }
    }

    /**
     * Shows a status feed: its text and, if any images exist, the first one.
     */
    static  class StatusHolder extends ContentHolder{
        public TextView tv_content;
        public WebImageView iv_image;
        public StatusHolder(View view,ShowCommentListener listener){
            super(view,listener);
            tv_content=(TextView)view.findViewById(R.id.tv_content);
            iv_image=(WebImageView)view.findViewById(R.id.iv_image);
            iv_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full-size viewer with the first image URL under the "url" extra.
                    // setData hides the image when the list is null or empty, so the view is
                    // visible only when an image exists.
                    v.getContext().startActivity(new Intent(v.getContext(), ViewImgAct.class).putExtra("url",model.info.images.get(0)));
                }
            });
        }

        @Override
        public void setData(FeedListModel model) {
            super.setData(model);
            tv_content.setText(model.feed.info.text);
            if(model.feed.info.images!=null&&model.feed.info.images.size()>0){
                iv_image.setVisibility(View.VISIBLE);
                iv_image.setImageUrl(model.feed.info.images.get(0));
            }else{
                iv_image.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a card-exchange feed, naming the other user and showing that user's avatar, which
     * opens their profile when tapped.
     */
    static  class SwitchHolder extends ContentHolder{
        public TextView tv_action;
        public TextView tv_follow_name;
        public TextView tv_follow_unit;
        public WebImageView iv_follow_avatar;
        public WebImageView iv_followto_avatar;
        public SwitchHolder(View view,ShowCommentListener mListener){
            super(view,mListener);
            tv_action=(TextView)view.findViewById(R.id.tv_action);
            tv_follow_name=(TextView)view.findViewById(R.id.tv_follow_name);
            tv_follow_unit=(TextView)view.findViewById(R.id.tv_follow_unit);
            iv_follow_avatar=(WebImageView)view.findViewById(R.id.iv_follow_avatar);
            iv_followto_avatar=(WebImageView)view.findViewById(R.id.iv_followto_avatar);

            iv_follow_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FiccToAct.toActById(v.getContext(), UserDetailAct.class,model.info.uid);
                }
            });
        }

        @Override
        public void setData(FeedListModel model) {
            super.setData(model);
            // The other user's name is placed into the "和%s交换了名片" template through String.format.
            tv_action.setText(String.format("和%s交换了名片",model.feed.info.name));
            tv_follow_name.setText(model.feed.info.name);
            tv_follow_unit.setText(model.feed.info.company_short);
            if(TextUtils.isEmpty(model.feed.info.headimg)){
                iv_follow_avatar.setImageResource(R.drawable.avatar_small);
            }else{
                iv_follow_avatar.setCycleImageUrl(model.feed.info.headimg);
            }


        }
    }

    /**
     * Shows a follow feed; the whole followed-user block opens that user's profile when tapped.
     */
    static  class FollowHolder extends ContentHolder{
        public RelativeLayout rl_follow;
        public TextView tv_action;
        public TextView tv_follow_name;
        public TextView tv_follow_unit;
        public WebImageView iv_follow_avatar;
        public ImageView iv_follow_status;
        public FollowHolder(View view,ShowCommentListener mListener){
            super(view,mListener);
            rl_follow=(RelativeLayout)view.findViewById(R.id.rl_follow);
            tv_action=(TextView)view.findViewById(R.id.tv_action);
            tv_follow_name=(TextView)view.findViewById(R.id.tv_follow_name);
            tv_follow_unit=(TextView)view.findViewById(R.id.tv_follow_unit);
            iv_follow_avatar=(WebImageView)view.findViewById(R.id.iv_follow_avatar);
            iv_follow_status=(ImageView)view.findViewById(R.id.iv_follow_status);

            rl_follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FiccToAct.toActById(v.getContext(),UserDetailAct.class,model.info.uid);
                }
            });
        }

        @Override
        public void setData(FeedListModel model) {
            super.setData(model);
            // The action text is fixed for this feed type; only the name, unit and avatar come
            // from the data.
            tv_action.setText("关注了一个人脉");
            tv_follow_name.setText(model.feed.info.name);
            tv_follow_unit.setText(model.feed.info.company_short);
            if(TextUtils.isEmpty(model.feed.info.headimg)){
                iv_follow_avatar.setImageResource(R.drawable.avatar_small);
            }else{
                iv_follow_avatar.setCycleImageUrl(model.feed.info.headimg);
            }


        }
    }

    /**
     * Base for all content holders. It finds the views shared by every feed layout, holds the
     * currently bound FeedModel for click handlers, and carries the event prefix.
     */
    static class ContentHolder implements IEventListener{

        protected ImageView iv_comment_triangle;
        public ActionButton ab_p_info;
        protected TextView tv_time;
        protected TextView tv_comment;
        protected LinearLayout ll_root;
        /**
         * Replaced on every setData, so listeners created once in the constructor always act on
         * the feed that is currently bound.
         */
        protected FeedModel model;
        protected ShowCommentListener mListener;

        protected String mEvent;

        public ContentHolder(View view, ShowCommentListener listener){
            mListener=listener;
            ab_p_info=(ActionButton)view.findViewById(R.id.ab_p_info);
            ll_root=(LinearLayout)view.findViewById(R.id.ll_root);
            tv_time=(TextView)view.findViewById(R.id.tv_time);
            tv_comment=(TextView)view.findViewById(R.id.tv_comment);
            iv_comment_triangle=(ImageView)view.findViewById(R.id.iv_comment_triangle);

            // A comment tap logs an analytics event. It then calls show only if
            // FiccUtil.checkLimit returns true, passing the feed and the bottom edge of the button
            // in screen coordinates, taken from getGlobalVisibleRect.
            tv_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(v.getContext(),getEvent() + "comment");
                    if(FiccUtil.checkLimit(v.getContext(),"","")){
                        Rect rect = new Rect();
                        v.getGlobalVisibleRect(rect);
                        mListener.show(model, rect.bottom);
                    }
                }
            });
        }
        /**
         * The subclasses call super.setData first so that model is set before they use their own
         * views.
         */
        public void setData(FeedListModel model){
            this.model=model.feed;
            tv_time.setText(TimeUtil.getTimeCommentFormat(this.model.feed_datetime));
            // A null comment block counts as zero comments: the label reads "评论" with no number,
            // and the triangle is hidden.
            if(model.comment!=null&&model.comment.comment_nums>0){
                tv_comment.setText("评论("+model.comment.comment_nums+")");
            }else{
                tv_comment.setText("评论");
            }

            // The background and the triangle switch together, and both branches set both views so
            // that recycled views do not keep the other state.
            if(model.comment!=null&&model.comment.comment_nums>0){
                ll_root.setBackgroundResource(R.drawable.circle_top_bg);
                iv_comment_triangle.setVisibility(View.VISIBLE);
            }else{
                iv_comment_triangle.setVisibility(View.GONE);
                ll_root.setBackgroundResource(R.drawable.shape_round_fill_white_rect);
            }
        }

        @Override
        public String getEvent() {
            return  mEvent;
        }

        @Override
        public void setEvent(String event) {
            mEvent = event;
        }
    }
    static class ArticleHolder extends ContentHolder{
        public WebImageView iv_icon;
        public TextView tv_content;
        public TextView tv_action;
        public TextView tv_read;
        public ArticleHolder(View view,ShowCommentListener listener){
            super(view,listener);
            tv_content=(TextView)view.findViewById(R.id.tv_content);
            tv_action=(TextView)view.findViewById(R.id.tv_action);
            tv_read=(TextView)view.findViewById(R.id.tv_read);
            iv_icon=(WebImageView)view.findViewById(R.id.iv_icon);
        }

        @Override
        public void setData(FeedListModel model) {
            super.setData(model);
        }
    }

    /**
     * Both child layouts share this holder; a comment row fills the first six fields, and a "more"
     * row fills only tv_count.
     */
    static class ChildHolder{
        TextView tv_name;
        TextView tv_content;
        TextView tv_time;
        TextView tv_unit;
        TextView tv_reply;
        WebImageView iv_avatar;

        TextView tv_count;
    }

    @Override
    public String getEvent() {
        return mEvent;
    }

    /**
     * Stored on the adapter and handed to group holders only when getGroupView creates them;
     * comment-row avatar clicks read it at click time.
     */
    @Override
    public void setEvent(String event) {
        this.mEvent = event;
    }
}
