/*
 * Turns a list of feed entries into an expandable list: each feed is a group row, and its comments
 * are the child rows. setData fills or extends the shared list. The feed type then picks both the
 * group layout (in getGroupView) and the matching ContentHolder subclass (in ViewHolders), and
 * both must agree for a recycled view's tag to fit. Each ContentHolder remembers the last feed it
 * was bound to, so its click listeners, made once per view, act on whichever feed the row
 * currently shows. Child rows are plain comments, plus an optional trailing "more comments" row.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.act.ViewImgAct;
import com.allaren.ficc.biz.DetailShowCommentListener;
import com.allaren.ficc.biz.PersonInfoHolder;
import com.allaren.ficc.model.CommentListModel;
import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.FeedListModel;
import com.allaren.ficc.model.FeedModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.view.WebImageView;

import java.util.ArrayList;
import java.util.List;

public class ExpandStatusAdapter extends BaseExpandableListAdapter {
	/**
	 * Created empty in the constructor and never reassigned, so it is never null in practice; the
	 * null check in getGroupCount is extra.
	 */
	private List<FeedListModel> mList;
	private LayoutInflater mInflater;
	private DetailShowCommentListener mListener;
	private Context mContext;

	public ExpandStatusAdapter(Context context,
			DetailShowCommentListener listener) {
		mListener = listener;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mList = new ArrayList<FeedListModel>();
	}

	/**
	 * Page 0 replaces the contents and any other page appends, e.g. 10 feeds on page 0 then 10 on
	 * page 1 gives 20 groups; setting page 0 again resets to that page's items only.
	 */
	public void setData(List<FeedListModel> data, int page) {
		if (page == 0) {
			mList.clear();
		}
		mList.addAll(data);
		this.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mList == null ? 0 : mList.size();
	}

	/**
	 * With no comment block the group has no children. When next is null the count is
	 * comment_nums, otherwise it is the loaded comments plus one extra row for the "more comments"
	 * item.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return mList.get(groupPosition).comment == null ? 0
				: (mList.get(groupPosition).comment.next == null ? mList
						.get(groupPosition).comment.comment_nums : mList
						.get(groupPosition).comment.comments.size() + 1);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	/**
	 * Only valid for positions below comments.size(); the trailing "more" row is never looked up
	 * here because getChildView only calls this for type 0 rows.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mList.get(groupPosition).comment.comments.get(childPosition);
	}

	/**
	 * Ids are bare positions and hasStableIds returns false, so the list cannot keep identity
	 * across data changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// feed types start at 1, view types at 0; any other feed type gets the status layout (see
		// getGroupView), so it shares the status view type 1
		int type = ((FeedListModel) getGroup(groupPosition)).feed.type;
		return type >= 1 && type <= 4 ? type - 1 : 1;
	}

	@Override
	public int getGroupTypeCount() {
		// Must cover every value getGroupType can return (0 to 3) so that recycled group views are
		// only handed back to rows of the same layout.
		return 4;
	}

	/**
	 * Example: comment_nums 8 with 5 loaded comments makes position 5 a type 1 row; once all 8 are
	 * loaded, no position equals size while size is below the total.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		FeedListModel model = (FeedListModel) getGroup(groupPosition);
		CommentListModel comment = model.comment;
		// the extra last row is the "more comments" item
		return childPosition == comment.comments.size()
				&& comment.comments.size() < comment.comment_nums ? 1 : 0;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The layout choice below must match the holder choice in ViewHolders, because a recycled
		// convertView's tag is cast and reused as-is.
		FeedListModel model = (FeedListModel) getGroup(groupPosition);
		ViewHolders holders;
		if (convertView == null) {
			switch (model.feed.type) {
			case 2:
				convertView = mInflater.inflate(R.layout.item_user_status,
						parent, false);
				break;
			case 1:
				convertView = mInflater.inflate(
						R.layout.item_circle_requirement, parent, false);
				break;
			case 4:
				convertView = mInflater.inflate(R.layout.item_circle_follow,
						parent, false);
				break;
			case 3:
				convertView = mInflater.inflate(R.layout.item_circle_switch,
						parent, false);
				break;
			default:
				convertView = mInflater.inflate(R.layout.item_user_status,
						parent, false);
				break;
			}
			holders = new ViewHolders(convertView, model.feed.type, mListener);
			convertView.setTag(holders);
		} else {
			holders = (ViewHolders) convertView.getTag();
		}
		// Runs on fresh and recycled views alike, so every field a holder shows must be set in
		// setData and never left over from a previous feed.
		holders.setData(model);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The same type decides both the layout inflated and which branch of the binding code
		// runs, so a recycled view always has the holder fields that branch uses.
		int type = getChildType(groupPosition, childPosition);
		ChildHolder holder;
		if (convertView == null) {
			holder = new ChildHolder();
			switch (type) {
			case 0:
				convertView = mInflater.inflate(R.layout.item_comment, parent,
						false);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_unit = (TextView) convertView
						.findViewById(R.id.tv_unit);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_reply = (TextView) convertView
						.findViewById(R.id.tv_reply);
				holder.iv_avatar = (WebImageView) convertView
						.findViewById(R.id.iv_avatar);
				break;
			case 1:
				convertView = mInflater.inflate(R.layout.item_comment_more,
						parent, false);
				holder.tv_count = (TextView) convertView
						.findViewById(R.id.tv_count);
				break;
			}

			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		// Resets the background on every bind, including recycled views.
		convertView.setBackgroundResource(R.color.white);
		if (type == 0) {
			CommentModel model = (CommentModel) getChild(groupPosition,
					childPosition);
			// A comment without its own feed id takes the group's feed id, and this is written
			// back into the model, so the comment keeps it afterwards.
			if (TextUtils.isEmpty(model.feed_id)) {
				FeedListModel feedListModel = (FeedListModel) getGroup(groupPosition);
				model.feed_id = feedListModel.feed.feed_id;
			}
			holder.iv_avatar.setCycleImageUrl(model.f_img);
			holder.tv_time
					.setText(TimeUtil.getTimeCommentFormat(model.comment_time));
			holder.tv_content.setText(model.content);
			holder.tv_unit.setText("@" + model.f_company);
			holder.tv_name.setText(model.f_name);

			// The reply label is hidden again when there is no target name, otherwise a recycled
			// row would keep the previous comment's reply text.
			if (!TextUtils.isEmpty(model.t_name)) {
				holder.tv_reply.setVisibility(View.VISIBLE);
				holder.tv_reply.setText(buildReply(model.t_name));
			} else {
				holder.tv_reply.setVisibility(View.GONE);
			}
		} else {
			// Shows the comments not yet loaded, e.g. comment_nums 8 with 5 loaded gives "更多3条评论".
			FeedListModel feedListModel = (FeedListModel) getGroup(groupPosition);
			holder.tv_count.setText("更多"
					+ (feedListModel.comment.comment_nums - feedListModel.comment.comments
							.size()) + "条评论");
		}

		return convertView;
	}

	/**
	 * The prefix "回复" is two characters, so the span from 2 to name.length()+2 colours only the
	 * name. For example, with name "Li" the text has 5 characters, the span covers indexes 2 to 3,
	 * and the trailing colon keeps the default colour. The name must be non-null; the caller only
	 * passes non-empty names.
	 */
	public SpannableString buildReply(String name) {
		SpannableString ss = new SpannableString("回复" + name + "：");
		ss.setSpan(
				new ForegroundColorSpan(mContext.getResources().getColor(
						R.color.text_blue)), 2, name.length() + 2,
				SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds the views for both child layouts. Only the fields of the inflated layout are filled:
	 * the comment fields for type 0, tv_count for type 1.
	 */
	static class ChildHolder {
		WebImageView iv_avatar;
		TextView tv_name;
		TextView tv_unit;
		TextView tv_content;
		TextView tv_time;
		TextView tv_reply;
		TextView tv_count;
	}

	/**
	 * Pairs the type-specific content holder with a PersonInfoHolder that every layout gets. The
	 * type mapping mirrors the layout choice in getGroupView, with unknown types falling back to
	 * the status holder.
	 */
	static class ViewHolders {
		private ContentHolder contentHolder;
		private PersonInfoHolder personInfoHolder;

		public ViewHolders(View view, int type,
				DetailShowCommentListener listener) {
			switch (type) {
			case 3:
				contentHolder = new SwitchHolder(view, listener);
				break;
			case 2:
				contentHolder = new StatusHolder(view, listener);
				break;
			case 1:
				contentHolder = new RequireHolder(view, listener);
				break;
			case 4:
				contentHolder = new FollowHolder(view, listener);
				break;
			default:
				contentHolder = new StatusHolder(view, listener);
				break;
			}
			personInfoHolder = new PersonInfoHolder(view);
		}

		/**
		 * The content holder is bound before the person info; both read the same feed model.
		 */
		public void setData(FeedListModel model) {
			contentHolder.setData(model);
			personInfoHolder.setData(model.feed);
		}
	}

	static class FollowHolder extends ContentHolder {
		public TextView tv_action;
		public TextView tv_follow_name;
		public TextView tv_follow_unit;
		public WebImageView iv_follow_avatar;
        public ImageView iv_follow_status;

		public FollowHolder(View view, DetailShowCommentListener listener) {
			super(view, listener);
			tv_action = (TextView) view.findViewById(R.id.tv_action);
			tv_follow_name = (TextView) view.findViewById(R.id.tv_follow_name);
			tv_follow_unit = (TextView) view.findViewById(R.id.tv_follow_unit);
			iv_follow_avatar = (WebImageView) view
					.findViewById(R.id.iv_follow_avatar);
            iv_follow_status = (ImageView) view.findViewById(R.id.iv_follow_status);
		}

		@Override
		public void setData(FeedListModel model) {
			super.setData(model);
			tv_action.setText("关注了一个人脉");
			tv_follow_name.setText(model.feed.info.name);
			tv_follow_unit.setText(model.feed.info.company_short);
            if (TextUtils.isEmpty(model.feed.info.headimg))
                iv_follow_avatar.setImageResource(R.drawable.avatar_small);
            else
                iv_follow_avatar.setCycleImageUrl(model.feed.info.headimg);
		}
	}

	static class SwitchHolder extends ContentHolder {
		public TextView tv_action;
		public TextView tv_follow_name;
		public TextView tv_follow_unit;
		public WebImageView iv_follow_avatar;
		public WebImageView iv_followto_avatar;

		public SwitchHolder(View view, DetailShowCommentListener listener) {
			super(view, listener);

			tv_action = (TextView) view.findViewById(R.id.tv_action);
			tv_follow_name = (TextView) view.findViewById(R.id.tv_follow_name);
			tv_follow_unit = (TextView) view.findViewById(R.id.tv_follow_unit);
			iv_follow_avatar = (WebImageView) view
					.findViewById(R.id.iv_follow_avatar);
			iv_followto_avatar = (WebImageView) view
					.findViewById(R.id.iv_followto_avatar);
			
			// Reads the inherited model field at click time, so the user detail screen opened is
			// the one for the feed most recently bound to this view.
			iv_follow_avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FiccToAct.toActById(v.getContext(), UserDetailAct.class, model.info.uid);
				}
			});
		}

		@Override
		public void setData(FeedListModel model) {
			super.setData(model);
			tv_action.setText("和" + model.feed.info.name + "交换了名片");
			tv_follow_name.setText(model.feed.info.name);
			tv_follow_unit.setText(model.feed.info.company_short);
			if (TextUtils.isEmpty(model.feed.info.headimg))
				iv_follow_avatar.setImageResource(R.drawable.avatar_small);
			else
				iv_follow_avatar.setCycleImageUrl(model.feed.info.headimg);
		}
	}

	static class RequireHolder extends ContentHolder {
		public TextView tv_action;
		public TextView tv_content;
		public WebImageView iv_s_icon;
		public LinearLayout ll_require;

		public RequireHolder(View view, DetailShowCommentListener listener) {
			super(view, listener);
			ll_require = (LinearLayout) view.findViewById(R.id.ll_require);
			tv_content = (TextView) view.findViewById(R.id.tv_content);
			tv_action = (TextView) view.findViewById(R.id.tv_action);
			iv_s_icon = (WebImageView) view.findViewById(R.id.iv_s_icon);

			// The requirement id is read from the model field when clicked, not when the listener
			// is made, so a reused row opens the requirement it currently shows.
			ll_require.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FiccToAct.toActById(v.getContext(), RequirementAct.class,
							model.info.id);
				}
			});

		}

		@Override
		public void setData(FeedListModel model) {
			super.setData(model);
			tv_action.setText("发布了一条需求");
			tv_content.setText(model.feed.info.content);
			String icon = "";
			if (!TextUtils.isEmpty(model.feed.info.sid))
				icon = SiftUtil.getCatogeryIcon(model.feed.info.sid);
			if (TextUtils.isEmpty(icon))
				iv_s_icon.setImageResource(R.mipmap.ic_launcher);
			else
				iv_s_icon.setImageUrl(icon);
		}

	}

	static class ArticleHolder extends ContentHolder {
		public TextView tv_action;
		public TextView tv_content;
		public TextView tv_read;
		public WebImageView iv_icon;

		/**
		 * Looks up its own views but binds nothing beyond the time set by ContentHolder.setData.
		 */
		public ArticleHolder(View view, DetailShowCommentListener listener) {
			super(view, listener);
			tv_content = (TextView) view.findViewById(R.id.tv_content);
			tv_action = (TextView) view.findViewById(R.id.tv_action);
			tv_read = (TextView) view.findViewById(R.id.tv_read);
			iv_icon = (WebImageView) view.findViewById(R.id.iv_icon);
		}

		@Override
		public void setData(FeedListModel model) {
			super.setData(model);

		}

	}

	static class StatusHolder extends ContentHolder {
		public TextView tv_content;
		public WebImageView iv_image;
		public View line_comment;

		public StatusHolder(View view, DetailShowCommentListener listener) {
			super(view, listener);
			tv_content = (TextView) view.findViewById(R.id.tv_content);
			line_comment = view.findViewById(R.id.line_comment);
			iv_image = (WebImageView) view.findViewById(R.id.iv_image);
			// Opens the image viewer with the first image URL of the currently bound feed under
			// the "url" extra. The image view is hidden when the feed has no images, so it is only
			// clickable when an image exists.
			iv_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.getContext().startActivity(new Intent(v.getContext(),ViewImgAct.class)
							.putExtra("url", model.info.images.get(0)));
				}
			});
			
		}

		@Override
		public void setData(FeedListModel model) {
			super.setData(model);
			tv_content.setText(model.feed.info.text);
			// The separator line above comments is shown only when the feed has at least one
			// comment.
			if (model.comment == null || model.comment.comment_nums == 0) {
				line_comment.setVisibility(View.GONE);
			} else {
				line_comment.setVisibility(View.VISIBLE);
			}

			if (model.feed.info.images != null
					&& model.feed.info.images.size() > 0) {
				iv_image.setVisibility(View.VISIBLE);
				iv_image.setImageUrl(model.feed.info.images.get(0));
			} else
				iv_image.setVisibility(View.GONE);
		}

	}

	/**
	 * Base holder for every group layout: it binds the time and wires the comment button. Each
	 * layout must contain tv_time and tv_comment, since both are looked up and used
	 * unconditionally.
	 */
	static class ContentHolder {
		protected TextView tv_time;
		protected TextView tv_comment;
		// 回复事件
		protected DetailShowCommentListener mListener;
		/**
		 * Set by setData and read by the click listeners of this class and its subclasses. It
		 * stays null until the first bind.
		 */
		protected FeedModel model;

		public ContentHolder(View view, DetailShowCommentListener listener) {
			mListener = listener;
			tv_time = (TextView) view.findViewById(R.id.tv_time);
			tv_comment = (TextView) view.findViewById(R.id.tv_comment);

			tv_comment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The comment listener is called only when FiccUtil.checkLimit returns true,
					// and it always receives 0 as its third argument.
					if (FiccUtil.checkLimit(v.getContext(), "", ""))
						mListener.show(v, model, 0);
				}
			});
		}

		/**
		 * Subclasses call this first so that the model field is current before they bind their own
		 * views.
		 */
		public void setData(FeedListModel model) {
			this.model = model.feed;
			tv_time.setText(TimeUtil
					.getTimeCommentFormat(this.model.feed_datetime));
		}

	}

}
