/*
 * Runs the app's main screen: four tab views in TAB_IDS are wrapped as IndexTabData, and selectTab
 * swaps the fragment in R.id.fl_main. Only the index in current records which tab is shown; each
 * tab's fragment is found again through its tag. onCreate, onNewIntent, tab clicks and the bus
 * events in onRecIntent all go through selectTab. onCreate also starts the category, category
 * count and user category loads and the update check. onRecIntent also hides the tab bar while a
 * comment box is open.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.biz.HttpCallBack;
import com.allaren.ficc.dataloader.CategoryNumLoader;
import com.allaren.ficc.fragment.CircleFragment;
import com.allaren.ficc.fragment.NewHomeFragment;
import com.allaren.ficc.fragment.TradeFragment;
import com.allaren.ficc.fragment.UsersFragment;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.CategoryTreeResp;
import com.allaren.ficc.model.resp.UserCategoryResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.FileUtils;
import com.allaren.ficc.util.IndexTabData;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.util.UpdateUtil;
import com.allaren.ficc.view.PubPopWindow;
import com.squareup.otto.Subscribe;

/**
 * The launcher: four tabs (home, trade, circle, users) in a bottom bar with the publish button
 * between them, and the start-up work that the tabs rely on.
 */
public class MainAct extends BaseAct implements View.OnClickListener {

    /**
     * Tab indexes are positions in both TAB_IDS and tabs, and createFragment switches on them.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_TRADE = 1;
    private static final int TAB_CIRCLE = 2;
    private static final int TAB_USERS = 3;

    /**
     * The order must match the TAB_ constants, because onClick turns a clicked view into the loop
     * index i.
     */
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_trade, R.id.tab_circle, R.id.tab_users};

    private IndexTabData[] tabs = new IndexTabData[TAB_IDS.length];
    /**
     * -1 means no tab is shown yet, so the first selectTab has nothing to hide.
     */
    private int current = -1;
    private View ll_tab_bar;
    private View v_pub_shadow;
    private PubPopWindow pubPopWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_main);
        // the launcher fills the screen size cache that getScaleHeight (banner, activities) reads
        FiccUtil.getWH(this);
        ll_tab_bar = findViewById(R.id.ll_tab_bar);
        v_pub_shadow = findViewById(R.id.v_pub_shadow);
        findViewById(R.id.tv_pub).setOnClickListener(this);
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Each tab's tag, such as "tab2" for the circle tab, is the fragment tag that
            // selectTab later looks up.
            tabs[i] = new IndexTabData(i, "tab" + i, findViewById(TAB_IDS[i]), R.id.tv_tab, R.id.iv_tab, this);
        }
        // A launch intent whose "action" extra is "action_to_find" opens the circle tab rather
        // than home.
        boolean toFind = isToFind(getIntent());
        selectTab(toFind ? TAB_CIRCLE : TAB_HOME, toFind);

        // These loads are started together and none waits for another; each stores or applies its
        // own result when it arrives.
        loadCategoryTree();
        CategoryNumLoader.getInstance().requestCategoryNums();
        loadUserCategory();
        UpdateUtil.checkUpdate(this);
        // The current version code is stored under "last_version" before GuideActivity is opened.
        if (FiccUtil.isShowGuide(this)) {
            SharedPreferencesUtil.instance().putIntExtra("last_version", UpdateUtil.getVersionCode(this));
            FiccToAct.toAct(this, GuideActivity.class);
        }
    }

    @Override
    public boolean isSupportToolBar() {
        return false;
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one.
        setIntent(intent);
        // When the circle fragment already exists, toFind no longer reaches it through arguments,
        // and selectTab returns early if circle is already current. So the same intent is also
        // posted on the bus.
        if (isToFind(intent)) {
            selectTab(TAB_CIRCLE, true);
            FiccApp.getBus().post(new Intent("action_to_find"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // VerifySuccessAct opens on any resume while "show_verify_success" is true.
        if (SharedPreferencesUtil.instance().getBooleanExtra("show_verify_success", false)) {
            FiccToAct.toAct(this, VerifySuccessAct.class);
        }
    }

    @Override
    protected void onDestroy() {
        // The category counts are saved before the activity is torn down.
        CategoryNumLoader.getInstance().saveNums();
        super.onDestroy();
    }

    private boolean isToFind(Intent intent) {
        // Calling equals on the constant gives false when the extra is missing (null).
        return "action_to_find".equals(intent.getStringExtra("action"));
    }

    /**
     * Shows the tab's fragment, made on first use; toFind opens the circle tab on its discover page.
     */
    public void selectTab(int index, boolean toFind) {
        // Reselecting the shown tab does nothing, so toFind is ignored in that case.
        if (index == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            // The old tab's fragment is hidden rather than removed, so it keeps its state for the
            // next show.
            ft.hide(getSupportFragmentManager().findFragmentByTag(tabs[current].tag));
            tabs[current].setSelected(false);
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabs[index].tag);
        // A fragment is created only on the tab's first selection; toFind counts only then.
        if (fragment == null) {
            ft.add(R.id.fl_main, createFragment(index, toFind), tabs[index].tag);
        } else {
            ft.show(fragment);
        }
        // commitNow applies the change at once, so the next findFragmentByTag sees the added
        // fragment. Allowing state loss stops the commit from throwing when a bus event arrives
        // after the state is saved.
        ft.commitNowAllowingStateLoss();
        tabs[index].setSelected(true);
        current = index;
    }

    private Fragment createFragment(int index, boolean toFind) {
        switch (index) {
            case TAB_TRADE:
                return TradeFragment.newInstance();
            case TAB_CIRCLE:
                CircleFragment circle = CircleFragment.newInstance();
                if (toFind) {
                    Bundle args = new Bundle();
                    // Index 1 goes in the arguments only for toFind; otherwise the circle fragment
                    // gets no arguments.
                    args.putInt("index", 1);
                    circle.setArguments(args);
                }
                return circle;
            case TAB_USERS:
                return UsersFragment.newInstance();
            // TAB_HOME and any unknown index both get the home fragment.
            default:
                return NewHomeFragment.newInstance();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_pub) {
            // Publishing needs a login; a guest is sent to the login screen instead.
            if (!UserManager.isLogin()) {
                FiccToAct.toLogin(this);
                return;
            }
            // The pop window is built once and reused, and it is shown over v_pub_shadow.
            if (pubPopWindow == null) {
                pubPopWindow = new PubPopWindow(this);
            }
            pubPopWindow.show(v_pub_shadow);
            return;
        }
        // The loop does not break, but the ids differ, so at most one tab matches.
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                selectTab(i, false);
            }
        }
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        // Actions not listed here are ignored.
        switch (intent.getAction()) {
            case "action_to_users":
                selectTab(TAB_USERS, false);
                break;
            case "action_to_trade":
                selectTab(TAB_TRADE, false);
                break;
            case "action_show_comment":
                // The tab bar is hidden while a comment box shows. Tapping the cover brings the
                // bar back and asks listeners to close the box.
                ll_tab_bar.setVisibility(View.GONE);
                break;
            case "action_click_comment_cover":
                ll_tab_bar.setVisibility(View.VISIBLE);
                FiccApp.getBus().post(new Intent("action_hide_comment"));
                break;
        }
    }

    /**
     * The tree comes from the "category" cache or the backend; once set, the home tab's
     * categories are told to show it.
     */
    private void loadCategoryTree() {
        // On failure nothing happens and SiftUtil keeps whatever tree it held.
        SiftUtil.requestCategoryTree(new HttpCallBack() {
            @Override
            public void onSuccess(final Object response) {
                // The cached tree arrives on requestCategoryTree's own thread; the bus wants the main one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CategoryTreeResp tree = (CategoryTreeResp) response;
                        // The tree is written to the "category" cache, then set, then announced.
                        // Listeners of "load_tree_success" therefore read the new tree.
                        FileUtils.writeObject(tree, "category");
                        SiftUtil.setTree(tree);
                        FiccApp.getBus().post(new Intent("load_tree_success"));
                    }
                });
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }

    private void loadUserCategory() {
        // The request sends no parameters. A reply is only cached as "user_category", and an error
        // is ignored.
        FiccRequest.getInstance().get("/user/category", null, UserCategoryResp.class, new Response.Listener<UserCategoryResp>() {
            @Override
            public void onResponse(UserCategoryResp response) {
                FileUtils.writeObject(response, "user_category");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
