/*
 * Hosts a SearchUsersFragment that lists users filtered by keyword, company id cid and field id
 * fid, all taken from the launching Intent. Tapping the top bar opens SearchUserAct for a result.
 * The keyword it returns is pushed into the fragment through OnUserSearchListener and shown in the
 * search bar, and cancel closes the screen.
 */
package com.allaren.ficc.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.fragment.SearchUsersFragment;
import com.allaren.ficc.util.FiccToAct;

public class UserListAct extends BaseAct implements View.OnClickListener {
    /**
     * Request code for SearchUserAct, matched in onActivityResult.
     */
    private static final int SEARCH = 1000;

    private LinearLayout ll_top_bar;
    private TextView tv_search;
    private TextView tv_cancel;
    private OnUserSearchListener listener;
    private String keyword;
    private String cid;  //公司id
    private String fid;  //领域id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_list);

        ll_top_bar = (LinearLayout) findViewById(R.id.ll_top_bar);
        tv_search = (TextView) findViewById(R.id.tv_search);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);

        // Only non-empty values go into the arguments, and no arguments are set when all three are
        // empty. These fields are filled by handleIntent, so they are forwarded only if it has
        // already run.
        SearchUsersFragment fragment = SearchUsersFragment.newInstance();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(keyword)) {
            bundle.putString("key", keyword);
        }
        if (!TextUtils.isEmpty(cid)) {
            bundle.putString("cid", cid);
        }
        if (!TextUtils.isEmpty(fid)) {
            bundle.putString("fid", fid);
        }
        // Points at the new fragment; on recreation it is replaced below because this new fragment
        // is never added.
        this.listener = fragment;
        if (bundle.size() > 0) {
            fragment.setArguments(bundle);
        }

        if (savedInstanceState == null) {
            // On first creation the fragment is added to fl_container.
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fragment).commit();
        } else {
            // a recreated screen keeps the fragment that the system restored
            this.listener = (OnUserSearchListener) getSupportFragmentManager().findFragmentById(R.id.fl_container);
        }
        ll_top_bar.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);

        tv_search.setText(keyword);
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // keyword comes from the "key" extra, while cid and fid are query parameters of the data
        // URI; without a data URI, cid and fid keep their previous values.
        keyword = intent.getStringExtra("key");
        if (intent.getData() != null) {
            cid = intent.getData().getQueryParameter("cid");
            fid = intent.getData().getQueryParameter("fid");
        }
    }

    @Override
    public boolean isSupportToolBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_top_bar:
                FiccToAct.toActForResult(this, SearchUserAct.class, SEARCH);
                break;
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The returned keyword is forwarded to the fragment before it is shown in the bar;
                // a null listener is skipped.
                case SEARCH:
                    keyword = data.getStringExtra("key");
                    if (listener != null) {
                        listener.onSearch(keyword);
                    }
                    tv_search.setText(keyword);
                    break;
            }
        }
    }

    /**
     * Implemented by the hosted fragment, which receives each new search keyword.
     */
    public static interface OnUserSearchListener {
        public void onSearch(String key);
    }
}
