/*
 * Composes a status of up to 140 characters with an optional single photo and publishes it.
 * Picking a photo stores its path and resets imgs to an empty list, which marks it as not yet
 * uploaded. Publishing then chains fetchUrl, which asks the server for an upload policy, upload,
 * which sends the file with that policy, and postStatus, which sends the text and the image URL;
 * without a pending photo it goes straight to postStatus. On success a pub_status_success intent
 * is posted on the app bus and the screen closes.
 */
package com.allaren.ficc.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.model.FetchUrlModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.FetchUrlResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.TDebug;
import com.allaren.ficc.view.FiccAlertDialog;
import com.allaren.ficc.view.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 发布状态
 */
public class PubStatusAct extends BaseAct implements View.OnClickListener {
	private EditText et_content;
	private TextView tv_count;
	private WebImageView iv_image;
	private ImageView iv_delete;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.act_pub_status,false);
		setTitle("发布状态");
		setRightText("发布");
		setLeftText("取消");
		iv_image=(WebImageView)findViewById(R.id.iv_image);
		iv_delete=(ImageView)findViewById(R.id.iv_delete);
		iv_delete.setOnClickListener(this);
		iv_image.setOnClickListener(this);
		et_content=(EditText)findViewById(R.id.et_content);
		tv_count=(TextView)findViewById(R.id.tv_count);
		et_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tv_count.setText("还剩"+(140-s.length())+"字");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	

	private String content;
	
	private void postStatus(){
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("text",content);
		// Images are sent only when an upload produced a URL; a null or empty list posts the text
		// alone.
		if(imgs!=null&&imgs.size()>0){
			params.put("images", imgs);
		}
		
	    FiccRequest.getInstance().post("/feed/event", params, BaseResp.class, new Response.Listener<BaseResp>() {
			@Override
			public void onResponse(BaseResp response) {
				dismissAnimLoading(ll_top_right);
				FiccAlert.showToast(mContext, "发布成功");
				// Screens subscribed to the app bus learn about the new status through this
				// intent.
				FiccApp.getBus().post(new Intent("pub_status_success"));
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissAnimLoading(ll_top_right);
			}
		});
	}
	private FetchUrlModel model;
	
	private void fetchUrl(){
		showAnimLoading(ll_top_right);
		Map<String,Object> params=new HashMap<String,Object>();
		// The debug flag picks the bucket, so debug builds upload to a separate one.
		params.put("bucket", TDebug.debug?"ficc-test":"ficc");
		params.put("suffix", "jpg");
	    FiccRequest.getInstance().get("/oss/policy", params, FetchUrlResp.class, new Response.Listener<FetchUrlResp>() {
			@Override
			public void onResponse(FetchUrlResp response) {
				// The policy response is kept in model because upload reads its key, location and
				// signature fields from it.
				model=response.result;
				upload();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The indicator stays visible across the whole chain and is dismissed by whichever
				// step ends it, here a failed policy request.
				dismissAnimLoading(ll_top_right);
			}
		});
	}
	
	
	/**
	 * Sends file as the multipart field file to the policy's location, along with the policy's
	 * form fields; success_action_status 200 asks the storage service for a plain 200 reply on
	 * success.
	 */
	private void upload(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("key", model.key);
		params.put("OSSAccessKeyId", model.OSSAccessKeyId);
		params.put("policy", model.policy);
		params.put("Signature", model.Signature);
		params.put("success_action_status","200");
		
		 FiccRequest.getInstance().upload(model.location, params, "file", file, new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					// The image URL is the location with the key appended, kept as the only
					// element of imgs, so a retry after a failed post skips the upload and reuses
					// it.
					imgs=new ArrayList<String>();
					imgs.add(model.location+model.key);
					postStatus();
				}
		},new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissAnimLoading(ll_top_right);
				}
		});
	}
	
	
	/**
	 * Trims the text into content and accepts 1 to 140 characters, otherwise toasting the reason;
	 * a 141-character text is rejected while the counter shows 还剩-1字.
	 */
	private boolean checkParams(){
		content=et_content.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			FiccAlert.showToast(mContext, "请输入要发布的内容");
		}else if(content.length()>140){
			FiccAlert.showToast(mContext, "发布内容不能超过140字");
		}else{
			return true;
		}
		return false;
	}

	@Override
	protected void on_right_click() {
		if(checkParams()){
			// Uploads only when a photo is picked and imgs is still the empty list set by
			// onActivityResult; a null imgs after delete, or a filled one after an earlier upload,
			// goes straight to posting.
			if(file!=null&&(imgs!=null&&imgs.size()==0)){
				fetchUrl();
			}else{
				 postStatus();
			}
		}
	}
	
	@Override
	protected boolean onKeyBack() {
	    on_left_click();
	    return true;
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_image:
			 // Opens the picker with request code 10000; the chosen image comes back through
			 // onActivityResult.
			 FiccToAct.toActForResult(this,TakePicAct.class,10000);
			break;
        case R.id.iv_delete:
        	// Clearing file makes the next publish skip the upload step, and clearing imgs drops an
        	// image already uploaded for a post that failed.
        	current=null;
            file=null;
            imgs=null;
        	iv_image.setImageResource(R.drawable.ic_take_photo);
        	iv_delete.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Picked image URI for the preview, local path to upload, and uploaded image URLs; delete
	 * resets all three to null.
	 */
	private Uri current;
	private String file;
	private List<String> imgs;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// A fresh empty list marks the new photo as pending upload and drops any URL from an
			// earlier photo.
			imgs=new ArrayList<String>();
			iv_delete.setVisibility(View.VISIBLE);
			current = data.getParcelableExtra("img");
			file=data.getStringExtra("path");
			// The preview is decoded at 80 dp square, converted to pixels for this screen.
			iv_image.setResizeImageUrl(current.toString(),FiccUtil.getPXbyDP(mContext, 80),FiccUtil.getPXbyDP(mContext, 80));
		}
	}
}
