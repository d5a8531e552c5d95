/*
 * Lets a logged-in user submit card images for verification: a required front and an optional
 * back, each picked through TakePicAct. A returned image is decoded at a reduced sample size, then
 * re-encoded as a JPEG file when the upload starts. The file is posted to the storage location of
 * an upload policy fetched from "/oss/batch/policy". Once every selected side has been uploaded,
 * the resulting URLs go to "/uploadcard" and the user's status is updated. The paths, URLs, status
 * flags and the policies list are shared across these asynchronous callbacks, and any failed
 * request dismisses the loading indicator on the upload button.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.FetchUrlModel;
import com.allaren.ficc.model.UserModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.FetchUrlsResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.EditAvatarUtils;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.TDebug;
import com.allaren.ficc.view.WebImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAuthAct extends BaseAct implements View.OnClickListener {

    /**
     * Request codes passed to TakePicAct, so onActivityResult can tell which side a returned image
     * belongs to.
     */
    private static final int FRONT_CARD = 10000;
    private static final int BACK_CARD = 10001;

    private RelativeLayout rl_card_front, rl_card_back;
    private TextView tv_upload;
    private WebImageView iv_card_front, iv_card_back;
    private Uri frontUri, backUri;
    private Bitmap frontBitmap, backBitmap;
    private LinearLayout ll_re_auth, ll_auth;
    /**
     * Local JPEG files built from the bitmaps; reset to "" when a new image is picked, so doUpload
     * re-encodes it.
     */
    private String frontPath, backPath;
    /**
     * Policy location plus key, set as soon as the policy arrives and before its upload finishes;
     * they are not cleared on a new pick, so a re-pick reuses the same policy.
     */
    private String front_url, back_url;
    /**
     * The first value from FiccUtil.getWH, used in getBitmap as the size bound that triggers
     * downsampling.
     */
    private int width;

    /**
     * Set true when that side's upload succeeds and reset on a new pick; verify submits only when
     * these allow it.
     */
    private boolean front_status, back_status;

    private List<FetchUrlModel> policies = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_user_auth);
        rl_card_front = (RelativeLayout) findViewById(R.id.rl_card_front);
        rl_card_back = (RelativeLayout) findViewById(R.id.rl_card_back);
        tv_upload = (TextView) findViewById(R.id.tv_upload);
        iv_card_front = (WebImageView) findViewById(R.id.iv_card_front);
        iv_card_back = (WebImageView) findViewById(R.id.iv_card_back);
        ll_re_auth = (LinearLayout) findViewById(R.id.ll_re_auth);
        ll_auth = (LinearLayout) findViewById(R.id.ll_auth);
        rl_card_front.setOnClickListener(this);
        rl_card_back.setOnClickListener(this);
        tv_upload.setOnClickListener(this);
        width = FiccUtil.getWH(this)[0];
        // A verified user sees the re-authentication layout; everyone else sees the first-time
        // layout.
        if (UserManager.isVerify()) {
            ll_re_auth.setVisibility(LinearLayout.VISIBLE);
            setTitle("用户重新认证");
        } else {
            ll_auth.setVisibility(LinearLayout.VISIBLE);
            setTitle("用户认证");
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Leaves at once when nobody is logged in, or when an already verified user arrives with
        // isFromAction set.
        if (!UserManager.isLogin() || (UserManager.isVerify() && isFromAction)) {
            on_back_click();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_card_front:
                FiccToAct.toActForResult(this, TakePicAct.class, FRONT_CARD);
                break;
            case R.id.rl_card_back:
                FiccToAct.toActForResult(this, TakePicAct.class, BACK_CARD);
                break;
            case R.id.tv_upload:
                doUpload();
                break;
        }
    }

    /**
     * policies keeps those fetched across attempts: index 0 is the front card, index 1 the back.
     * front_url and back_url are only empty while their policy has not been fetched.
     */
    private void doUpload() {
        if (frontBitmap == null) {
            FiccAlert.showToast(mContext, "请选择名片正面");
            return;
        }
        // number of upload policies still to fetch
        int num = 0;
        // The front needs a policy only while it has no URL; the back counts only when a back
        // image has been chosen.
        if (TextUtils.isEmpty(front_url)) {
            num++;
        }
        if (backBitmap != null && TextUtils.isEmpty(back_url)) {
            num++;
        }
        if (TextUtils.isEmpty(frontPath)) {
            frontPath = getUploadPath(frontBitmap);
            // Null (no file) or "" (stream could not open) both stop the upload here; the toast
            // from getUploadPath covers the null case.
            if (TextUtils.isEmpty(frontPath)) {
                return;
            }
        }
        if (backBitmap != null && TextUtils.isEmpty(backPath)) {
            backPath = getUploadPath(backBitmap);
        }
        // With every needed policy already held, the stored ones are reused, so a retry uploads to
        // the same keys.
        if (num > 0) {
            showAnimLoading(tv_upload);
            fetchUrl(num);
        } else {
            showAnimLoading(tv_upload);
            upload(policies.get(0), 0);
            if (backBitmap != null) {
                upload(policies.get(1), 1);
            }
        }
    }

    /**
     * Compresses the bitmap as JPEG at quality 80 into a new file from
     * EditAvatarUtils.createImageFile and returns its absolute path; it returns null when no file
     * could be created and "" when the file could not be opened.
     */
    private String getUploadPath(Bitmap upload) {
        String result = "";
        File file = EditAvatarUtils.createImageFile();
        if (file == null) {
            FiccAlert.showToast(mContext, "SD卡不可用，无法上传名片");
            result = null;
        } else {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                upload.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                result = file.getAbsolutePath();
            } catch (FileNotFoundException e) {
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FRONT_CARD:
                    // Clearing the status and path makes the next doUpload re-encode and re-upload
                    // this side, while front_url keeps its earlier policy.
                    front_status = false;
                    frontPath = "";
                    frontUri = data.getParcelableExtra("img");
                    frontBitmap = getBitmap(frontUri);
                    iv_card_front.setImageBitmap(getBitmap(frontUri));
                    // Upload becomes possible once a front image exists; the back alone does not
                    // enable it.
                    tv_upload.setEnabled(true);
                    break;
                case BACK_CARD:
                    back_status = false;
                    backPath = "";
                    backUri = data.getParcelableExtra("img");
                    backBitmap = getBitmap(backUri);
                    iv_card_back.setImageBitmap(backBitmap);
                    break;
            }
        }
    }

    private void fetchUrl(final int nums) {
        Map<String, Object> params = new HashMap<>();
        // The bucket name is chosen by TDebug.online; the server returns nums policies, each
        // carrying a location, key and signature fields.
        params.put("bucket", TDebug.online ? "ficc-test" : "ficc-user");
        params.put("nums", String.valueOf(nums));
        params.put("suffix", "jpg");
        FiccRequest.getInstance().get("/oss/batch/policy", params, FetchUrlsResp.class, new Response.Listener<FetchUrlsResp>() {
            @Override
            public void onResponse(FetchUrlsResp response) {
                if (response.result != null && response.result.size() > 0) {
                    // New policies are appended, so their index depends on what was already held:
                    // with none held they land at 0 and 1, and with only the front's held the
                    // back's lands at 1.
                    policies.addAll(response.result);
                    switch (nums) {
                        // With one policy requested, an empty front_url means the front was the
                        // side missing it; otherwise the back was.
                        case 1:
                            if (TextUtils.isEmpty(front_url)) {
                                front_url = policies.get(0).location + policies.get(0).key;
                                upload(policies.get(0), 0);
                            } else {
                                back_url = policies.get(1).location + policies.get(1).key;
                                upload(policies.get(1), 1);
                            }
                            break;
                        case 2:
                            front_url = policies.get(0).location + policies.get(0).key;
                            back_url = policies.get(1).location + policies.get(1).key;
                            upload(policies.get(0), 0);
                            upload(policies.get(1), 1);
                            break;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAnimLoading(tv_upload);
            }
        });
    }


    /**
     * Sends a multipart POST to the policy's location, carrying its key, access id, policy and
     * signature, with the file under the field "file"; success_action_status "200" asks the
     * storage service to answer 200 on success.
     */
    private void upload(final FetchUrlModel model, final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("key", model.key);
        params.put("OSSAccessKeyId", model.OSSAccessKeyId);
        params.put("policy", model.policy);
        params.put("Signature", model.Signature);
        params.put("success_action_status", "200");
        FiccRequest.getInstance().upload(model.location, params, "file", type == 0 ? frontPath : backPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (type == 0) {
                    front_status = true;
                } else {
                    back_status = true;
                }
                // Both sides' success callbacks call verify, so when both are uploaded only the
                // later one passes its check and submits.
                verify();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAnimLoading(tv_upload);
            }
        });
    }

    private void verify() {
        // submit only once every selected card image has been uploaded
        if (front_status && (backBitmap == null || back_status)) {
            Map<String, Object> params = new HashMap<>();
            // The user id is held as a string and sent as an integer; back_url below is null when
            // no back image was ever given a policy.
            params.put("uid", Integer.parseInt(UserManager.getUserInfo().id));
            params.put("card_front_url", front_url);
            params.put("card_back_url", back_url);
            FiccRequest.getInstance().post("/uploadcard", params, BaseResp.class, new Response.Listener<BaseResp>() {
                @Override
                public void onResponse(BaseResp response) {
                    dismissAnimLoading(tv_upload);
                    UserModel model = UserManager.getUserInfo();
                    // A user whose status is 2 or 5 is set to 5; any other status becomes 1.
                    if (model.status != 2 && model.status != 5) {
                        UserManager.updateStatus(1);
                    } else {
                        UserManager.updateStatus(5);
                    }
                    // Other event-bus subscribers learn of the submission through this intent
                    // action.
                    FiccApp.getBus().post(new Intent("apply_verify_success"));
                    FiccUtil.showPositiveAlert("提交名片成功，我们的工作人员会尽快审核，请耐心等待", mContext, new ActionCallBack() {
                        @Override
                        public void onSuccess(Object t, int type, String... id) {
                            // The screen closes whichever way the alert is dismissed.
                            finish();
                        }

                        @Override
                        public void onFailed(VolleyError error) {
                            finish();
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissAnimLoading(tv_upload);
                    FiccAlert.showToast(mContext, "上传名片失败，请稍后重试");
                }
            });

        }

    }

    /**
     * Decodes in two passes: the first reads only the image bounds, and the second decodes at a
     * power-of-two sample size. It returns null if the stream cannot be opened or read.
     */
    private Bitmap getBitmap(Uri uri) {
        InputStream in;
        try {
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            // downsample by a power of two when the image is larger than the screen
            int scale = 1;
            // Downsampling starts when the height exceeds half the bound or the width exceeds the
            // bound.
            if (o.outHeight > width / 2 || o.outWidth > width) {
                // The exponent is log base 0.5 of 1024 over the longer side, rounded: 4000 gives
                // 1.97, so the scale is 4; 1500 gives 0.55, so 2; 1000 gives -0.03, so 1.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(1024 / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return null;
    }
}
