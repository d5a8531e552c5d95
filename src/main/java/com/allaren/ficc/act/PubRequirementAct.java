/*
 * Lets the user write a requirement of 10 to 1000 characters after trimming, with a contact phone,
 * and either publish it as new or edit an existing one. handleIntent reads the existing text and
 * id from the launching intent, and a missing id means a new post. The publish button runs
 * checkParams, which also copies the trimmed text and phone into fields, and then posts to one of
 * two endpoints. Both paths open PublishedAct on success and only hide the loading indicator on
 * failure, while cancel and back both ask for confirmation before closing.
 */
package com.allaren.ficc.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.DataFormat;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.view.FiccAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 发布需求
 */
public class PubRequirementAct extends BaseAct {
	private EditText et_content;
	private EditText et_phone;
	private TextView tv_count;
	/**
	 * Id of the requirement being edited; when empty, publishing creates a new requirement instead
	 * of updating one.
	 */
	private String nid;
	/**
	 * Text the screen was opened with, kept so an unchanged edit can be rejected; for a new
	 * requirement it is null, and String.equals with null is false, so that rule never fires then.
	 */
	private String original;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.act_pub_requirement,false);
		setTitle("发布需求");
		setRightText("发布");
		setLeftText("取消");
		
		et_content=(EditText)findViewById(R.id.et_content);
		et_phone=(EditText)findViewById(R.id.et_phone);
		tv_count=(TextView)findViewById(R.id.tv_count);
		et_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts down from the 1000-character limit on the untrimmed text, so it can go
				// negative: 1003 characters shows 剩余-3字.
				tv_count.setText("剩余"+(1000-s.length())+"字");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Phone is prefilled from the logged-in user's mobile, and content only if handleIntent
		// has already stored a non-empty value.
		et_phone.setText(UserManager.getUserInfo().mobile);
		if(!TextUtils.isEmpty(content)){
			et_content.setText(content);
		}
	}
	
	@Override
	protected void handleIntent(Intent intent) {
		original=intent.getStringExtra("content");
		nid=intent.getStringExtra("id");
		// Seeds content so onCreate can prefill the editor with the existing text.
		content=original;
	}
	
	/**
	 * Trimmed values written by checkParams and read by both request methods, so a passing check
	 * must run before either request.
	 */
	private String content;
	private String phone;
	
	
	private void postRequire(){
		showAnimLoading(ll_top_right);
		Map<String,Object> params=new HashMap<String,Object>();
		// New requirements are tied to the current user's id; the update request identifies the
		// record by nid instead.
		params.put("uid", UserManager.getUserInfo().id);
		params.put("content", content);
		params.put("tel", phone);
		
	    FiccRequest.getInstance().post("/oneed", params, BaseResp.class, new Response.Listener<BaseResp>() {
			@Override
			public void onResponse(BaseResp response) {
				dismissAnimLoading(ll_top_right);
				FiccToAct.toAct(mContext,PublishedAct.class);
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failure only hides the indicator, leaving the form filled so the user can press
				// publish again.
				dismissAnimLoading(ll_top_right);
			}
		});
	}
	
	private void updateRequire(){
		showAnimLoading(ll_top_right);
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("nid",nid);
		params.put("content", content);
		params.put("tel", phone);
		
	    FiccRequest.getInstance().post("/upd/needupd", params, BaseResp.class, new Response.Listener<BaseResp>() {
			@Override
			public void onResponse(BaseResp response) {
				dismissAnimLoading(ll_top_right);
				FiccToAct.toAct(mContext,PublishedAct.class);
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissAnimLoading(ll_top_right);
			}
		});
	}
	
	
	
	/**
	 * Checks in order and toasts only the first failure; the phone is read and checked only after
	 * the text passes. Example: a 9-character text stops at the length rule even if the phone is
	 * also empty.
	 */
	private boolean checkParams(){
		content=et_content.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			FiccAlert.showToast(mContext, "请输入要发布的需求");
		}else if(content.length()<10){
			FiccAlert.showToast(mContext, "需求不能少于10个字");
		}
		else if(content.length()>1000){
			FiccAlert.showToast(mContext, "需求内容超过1000字");
		}
		else if(content.equals(original)){
			FiccAlert.showToast(mContext, "请修改需求后再发布");
		}
		else{
			phone=et_phone.getText().toString().trim();
			if(TextUtils.isEmpty(phone)){
				FiccAlert.showToast(mContext, "请输入联系电话");
			}else if(!DataFormat.isMobile(phone)){
				FiccAlert.showToast(mContext, "请输入正确的联系电话");
			}else{
				return true;
			}
		}
		return false;
	}

	@Override
	protected void on_right_click() {
		if(checkParams()){
			// An empty id means the screen was opened without an existing requirement, so create
			// rather than update.
			if(TextUtils.isEmpty(nid)){
				postRequire();
			}else{
				updateRequire();
			}
		}
	}

	@Override
	protected void on_left_click() {
		FiccAlertDialog dialog = new FiccAlertDialog.Builder(mContext).setTitle("提示").setMessage("确认要取消发布?")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton("取消", null).create();
		dialog.show();
	}

	@Override
	protected boolean onKeyBack() {
	    // Back shows the same cancel confirmation, and returning true reports the key as handled.
	    on_left_click();
	    return true;
	}
}
