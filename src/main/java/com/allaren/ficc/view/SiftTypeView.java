/*
 * Shows a title and a value line for a category. setData formats the value from the category's
 * level: its name at level "1", the group name and name at "2", and the comma-joined names of its
 * selected children at "3". Any other level leaves the value text as it was.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.model.CategoryModel;

import java.util.List;

public class SiftTypeView extends RelativeLayout {

    /**
     * Last category passed to setData, possibly null; getData returns it.
     */
    private CategoryModel mData;

    private TextView tv_title, tv_value;

    public SiftTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public SiftTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SiftTypeView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Every constructor calls this; inflating with this as the root attaches both text views to
     * this layout.
     */
    private void initView(Context ctx) {
        View.inflate(ctx, R.layout.layout_sift_type, this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_value = (TextView) findViewById(R.id.tv_value);
    }

    public void setData(String title, CategoryModel data) {
        tv_title.setText(title);
        mData = data;

        if (mData == null) {
            tv_value.setText("");
        } else {
            // level must be non-null, because a switch on a null String throws
            // NullPointerException.
            switch (data.level) {
                case "1":
                    tv_value.setText(data.name);
                    break;
                case "2":
                    tv_value.setText(data.group.name + "/" + data.name);
                    break;
                case "3":
                    setValue(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Joins every name with commas and trims the trailing one, e.g. A and B give "A,B," and then
     * "A,B"; an empty list gives "".
     */
    public void setValue(List<CategoryModel> datas) {
        StringBuilder values = new StringBuilder();
        for (CategoryModel child : datas) {
            values.append(child.name);
            values.append(",");
        }

        if (!TextUtils.isEmpty(values.toString())) {
            tv_value.setText(values.toString().substring(0, values.length() - 1));
        } else {
            tv_value.setText("");
        }
    }

    /**
     * Like the list form, but only selected children count, e.g. A and C selected out of A, B, C
     * give "A,C"; with null children the value is left unchanged.
     */
    private void setValue(CategoryModel model) {
        if (model.children != null) {
            StringBuilder values = new StringBuilder();

            for (CategoryModel child : model.children) {
                if (child.isSelected) {
                    values.append(child.name);
                    values.append(",");
                }
            }

            if (!TextUtils.isEmpty(values.toString())) {
                tv_value.setText(values.toString().substring(0, values.length() - 1));
            } else {
                tv_value.setText("");
            }
        }
    }

    public CategoryModel getData() {
        return mData;
    }

}
