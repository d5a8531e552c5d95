/*
 * Shows the user's favourite category tags, loaded from "/usercat", as chips in a FlowLayout. The
 * toolbar button switches edit mode, which shows or hides each chip's delete icon. Tapping a
 * chip's text opens a confirmation dialog. Confirming sends a delete for that tag's cid and
 * removes the chip right away, without waiting for the server.
 */
package com.allaren.ficc.act;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.PropertyFavModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.PropertyFavResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.view.FiccAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class PropertyFavAct extends BaseAct {
    private FlowLayout fl_fav;
    /**
     * Applied only to chips that exist when the toolbar is tapped. Chips added later are not
     * touched by this flag.
     */
    private boolean editting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_property_fav,true);
        setRightText("编辑");
        fl_fav= (FlowLayout) this.findViewById(R.id.fl_fav);
        requestData();
    }

    @Override
    protected void on_right_click() {
        // The same button both toggles the mode and relabels itself, so the label always matches
        // the state.
        editting = !editting;
        if (editting) {
            setRightText("完成");
        } else {
            setRightText("编辑");
        }
        for (int i = 0; i < fl_fav.getChildCount(); i++) {
            ImageView iv_delete = (ImageView) fl_fav.getChildAt(i).findViewById(R.id.iv_delete);
            iv_delete.setVisibility(editting ? View.VISIBLE : View.GONE);
        }
    }

    private void requestData(){
        Map<String,Object> params=new HashMap<>();
        params.put("uid",UserManager.getUserId());
        FiccRequest.getInstance().get("/usercat",params, PropertyFavResp.class, new Response.Listener<PropertyFavResp>() {
            public void onResponse(PropertyFavResp response) {
                // The tag list is nested one level down, at result.result of the response.
                setData(response.result.result);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private void setData(List<PropertyFavModel> result) {
        for (final PropertyFavModel tag : result) {
            // Inflated with no parent; the chip is attached to fl_fav only at the end of the loop.
            View item = LayoutInflater.from(this).inflate(R.layout.item_fav, null);
            TextView tv_tag = (TextView) item.findViewById(R.id.tv_tag);
            ImageView iv_delete = (ImageView) item.findViewById(R.id.iv_delete);
            tv_tag.setOnClickListener(new View.OnClickListener() {
                // The dialog is opened from the tag text, in or out of edit mode. The delete icon
                // gets no listener here.
                public void onClick(final View v) {
                    FiccAlertDialog ficcAlertDialog = new FiccAlertDialog.Builder(mContext)
                            .setTitle("确认删除")
                            .setMessage("将删除xx标签\r\n请确认是否删除")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // v is tv_tag, and its parent is taken to be the inflated item
                                    // root whose tag holds the model. This holds only while tv_tag
                                    // is a direct child of that root.
                                    View view= (View) v.getParent();
                                    PropertyFavModel model= (PropertyFavModel) view.getTag();
                                    deleteTag(model);
                                    // The chip is removed at once, whatever the server later
                                    // answers.
                                    fl_fav.removeView(view);
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    ficcAlertDialog.show();
                }
            });
            tv_tag.setText(tag.name);
            // Stored on the item root so the confirmation handler can recover the model from the
            // clicked view's parent.
            item.setTag(tag);
            fl_fav.addView(item);
        }
    }

    /**
     * 删除标签
     */
    private void deleteTag(PropertyFavModel model){
        // Sends the same uid used for loading plus the tag's cid to "/usercat". A success only
        // shows a toast, because the chip is already gone.
        Map<String,Object> params=new HashMap<>();
        params.put("uid",UserManager.getUserId());
        params.put("cid",model.cid);
        FiccRequest.getInstance().delete_body("/usercat",params, BaseResp.class, new Response.Listener<BaseResp>() {
            public void onResponse(BaseResp response) {
                FiccAlert.showToast(mContext,"删除成功");
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

}
