/*
 * Lays out tag TextViews built from PropertyModel values; a non-empty tag list always gets one
 * toggle tag as the last child. When collapsed it keeps a single row: onMeasure gives zero width
 * to tags that overflow, and to the toggle when the last tag fits without it, and onLayout places
 * only children of non-zero width. When expanded, tags wrap onto new rows, and the toggle is
 * removed during layout if it would land on the first row. setData rebuilds every child, and
 * addChild highlights tags that match the keyword or that SiftUtil's singleton already holds. Taps
 * pass the tapped PropertyModel to the listener.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.model.PropertyModel;
import com.allaren.ficc.util.SiftUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleLineFlowLayout extends ViewGroup {

    /**
     * Set by setData; switches both measuring and layout between one row and wrapped rows.
     */
    private boolean expanded = false;

    /**
     * The given tags plus one toggle sentinel at the end; child i shows and carries mTags.get(i).
     */
    private List<PropertyModel> mTags = new ArrayList<PropertyModel>();

    private List<PropertyModel> all;

    /**
     * Gaps in pixels, read from the view's attributes, 10 px by default.
     */
    private int horSpace, verSpace;

    private LayoutInflater mInflater;

    /**
     * Sentinel toggle models built once; onLayout recognizes the expanded toggle by comparing a
     * view's tag to expand by reference.
     */
    private PropertyModel collapse, expand;

    private OnTagClickListener mListener;

    /**
     * Layout cursor, reset at the start of each onLayout.
     */
    private int left, top;

    private String keyword;

    private boolean sifted;

    public static final String COLLAPSE = " ··· ";

    public static final String EXPAND = "收起";

    public SingleLineFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleLineFlowLayout);
        horSpace = a.getDimensionPixelSize(R.styleable.SingleLineFlowLayout_horizontalSpacing, 10);
        verSpace = a.getDimensionPixelSize(R.styleable.SingleLineFlowLayout_verticalSpacing, 10);

        collapse = new PropertyModel();
        collapse.value = COLLAPSE;
        expand = new PropertyModel();
        expand.value = EXPAND;
    }

    public SingleLineFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int childWidthSize = sizeWidth;
        int childHeightSize = sizeHeight;
        int childWidthMode = 0;
        int childHeightMode = 0;

        int width = 0;

        int height = 0;
        int count = getChildCount();
        int childWidth = 0;

        // 临时增加一个控件的宽度，确保收缩状态下，width不超过控件的最大宽度
        int last = 0;
        // When collapsed, last holds the toggle's width and is added to each running total, so a
        // tag counts as fitting only if the toggle still fits after it; the row height is fixed
        // here as the toggle's height plus verSpace.
        if (!expanded && count > 0) {
            TextView toggle = (TextView) getChildAt(getChildCount() - 1);
            measureChildWithMargins(toggle, widthMeasureSpec, 0, heightMeasureSpec, 0);
            toggle.measure(MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode),
                    MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode));
            last += toggle.getMeasuredWidth();
            height = toggle.getMeasuredHeight() + verSpace;
        }

        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);

            // measure
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // Mode 0 is UNSPECIFIED, so each child takes its natural size, and this measure sets
            // the size used below.
            child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode),
                    MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode));
            childWidth = child.getMeasuredWidth();

            // When expanded, widths plus horSpace accumulate, and a child that pushes past
            // sizeWidth starts a new row that adds one row height. E.g. sizeWidth 300, horSpace 10
            // and widths of 120 give totals of 120, then 250, then 380, which wraps, so two rows
            // result.
            if (expanded) {
                width += childWidth;

                if (width > sizeWidth) {
                    // 即将换行
                    width = childWidth; // 新一行的起始宽度
                    height += child.getMeasuredHeight() + verSpace;
                } else if (height == 0) {
                    height = child.getMeasuredHeight() + verSpace;
                }

                width += horSpace;// 加上水平间距，保证下面的位置计算正确
            } else {
                // 包括展开，收缩图标
                width += (childWidth + last + horSpace);

                // 达到最大尺寸宽了，后续内容都不显示，只显示展开，收缩图标
                if (width > sizeWidth) {
                    // For the last real tag (count - 2) the check is repeated without the toggle's
                    // share: if the tag fits then, it is shown and the toggle is hidden; otherwise
                    // the tag is hidden and the toggle stays. E.g. sizeWidth 300, horSpace 10,
                    // toggle 40 and tags 100, 100, 100: the third total is 370, or 320 without the
                    // toggle, so the row is 100, 100, toggle. A 70-wide third tag gives 340, which
                    // drops to 290, so the tag shows and the toggle is hidden. Earlier tags that
                    // overflow get zero width, but the running total still counts them.
                    if (index == count - 2) {
                        // 最后一个内容，看去掉收缩/展开按钮后是否能显示
                        if ((width - last - horSpace) > sizeWidth) {
                            // 不能显示
                            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                            break;
                        } else {
                            // 可以显示，隐藏收缩/展开按钮
                            TextView toggle = (TextView) getChildAt(getChildCount() - 1);
                            toggle.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                            break;
                        }
                    } else if (index == count - 1) {
                        // 收缩/展开按钮
                        TextView toggle = (TextView) getChildAt(getChildCount() - 1);
                        toggle.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                    } else {
                        // 不显示
                        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                    }
                } else {
                    if (height == 0) {
                        height = child.getMeasuredHeight() + verSpace;
                    }

                    if (index == count - 2) {
                        // 全部内容可显示，隐藏收缩/展开按钮
                        TextView toggle = (TextView) getChildAt(getChildCount() - 1);
                        toggle.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                        break;
                    }
                }

                // Removes the toggle's share again, so the running total holds only tags and gaps.
                width -= last;
            }

        }

        // The measured width is the spec size minus horizontal padding; the height comes from the
        // rows counted above.
        setMeasuredDimension(sizeWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        left = 0;
        top = 0;

        if (mTags.size() > 0) {
            if (expanded) {
                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    boolean last = i == (getChildCount() - 1);

                    // check whether go to next line
                    int childRight = left + view.getMeasuredWidth();
                    // Wraps when the child would pass the measured width.
                    if (childRight > getMeasuredWidth()) {
                        // next line
                        left = 0;
                        top = top + view.getMeasuredHeight() + verSpace;
                    }

                    // The last child is the toggle; if it still falls on the first row, every tag
                    // fits there, so it is removed. last is computed before the removal, and the
                    // loop ends because the child count drops.
                    if (last && top == 0 && view.getTag() == expand) {
                        // everything fits on one line, drop the collapse button
                        removeViewInLayout(view);
                    } else {
                        // in visual area, layout it
                        view.layout(left, top, left + view.getMeasuredWidth(),
                                top + view.getMeasuredHeight());
                        left += (view.getMeasuredWidth() + horSpace);
                    }
                }
            } else {
                // When collapsed, a single row is laid out, skipping children measured at zero
                // width.
                for (int i = 0; i < getChildCount(); i++) {
                    TextView view = (TextView) getChildAt(i);// hidden children were measured with zero width
                    if (view.getMeasuredWidth() != 0) {
                        view.layout(left, top, left + view.getMeasuredWidth(),
                                top + view.getMeasuredHeight());
                        left += (view.getMeasuredWidth() + horSpace);
                    }
                }
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // MarginLayoutParams are needed because onMeasure calls measureChildWithMargins, which
        // casts each child's params to that type.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used for tags added by addView without params, which is how addChild adds them.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    /**
     * The overloads default keyword to "" and sifted to false.
     */
    public void setData(List<PropertyModel> tags, boolean expand) {
        setData(tags, expand, "");
    }

    public void setData(List<PropertyModel> tags, boolean expand, String keyword) {
        setData(tags, expand, keyword, false);
    }

    public void setData(List<PropertyModel> tags, boolean expand, String keyword, boolean sifted) {
        // The old children are removed first, so a null or empty list leaves the layout with no
        // children.
        removeAllViews();

        if (tags == null || tags.size() == 0) {
            return;
        }

        this.keyword = keyword;
        this.sifted = sifted;

        all = tags;
        mTags.clear();

        expanded = expand;

        // mTags becomes the tags plus one toggle sentinel, so any non-empty list yields at least
        // two children with the toggle last, as onMeasure expects.
        mTags.addAll(tags);

        // Expanded mode gets the EXPAND sentinel, collapsed mode the COLLAPSE one.
        if (expand) {
            mTags.add(this.expand);
        } else {
            mTags.add(collapse);
        }

        for (int i = 0; i < mTags.size(); i++) {
            addChild(i);
        }

        invalidate();
    }

    /**
     * Inflates one tag without a parent, so addView gives it generateDefaultLayoutParams.
     */
    private void addChild(int i) {
        TextView temp = (TextView) mInflater.inflate(R.layout.layout_tag, null);

        // A tag is highlighted when a non-empty keyword equals its value, or when SiftUtil's
        // singleton reports its pid as a chosen attribute; otherwise it gets the plain style.
        if ((!TextUtils.isEmpty(keyword) && mTags.get(i).value.equals(keyword))
                || SiftUtil.getInstance().containAttr(mTags.get(i).pid)) {
            temp.setBackgroundResource(R.drawable.shape_tag_orange);
            temp.setTextColor(getResources().getColor(R.color.white));
        } else {
            temp.setBackgroundResource(R.drawable.shape_tag_bg);
            temp.setTextColor(getResources().getColor(R.color.text_blue));
        }
        addView(temp);

        // The click passes the view's tag, which is set below to this tag's PropertyModel.
        temp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTagClick(v.getTag());
                }
            }
        });

        temp.setTag(mTags.get(i));
        temp.setText(mTags.get(i).value);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mListener = listener;
    }

    public interface OnTagClickListener {

        public void onTagClick(Object tag);
    }

}
