/*
 * Shows one user's requirements as a paged list with pull-to-refresh, loading ten records per
 * request from /needhomepage. requestData is the only loader. onRefresh resets the page to zero
 * before calling it, and reaching the last row calls it with the page left by the last successful
 * load. The fragment is also the adapter's action callback, so collect, call, chat and close
 * actions arrive in onSuccess keyed by a type number. Collect and close results are applied to the
 * loaded rows in place. A close is first confirmed with the server, then broadcast on the bus so
 * that every subscriber, this one included, marks the row closed.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.RequirementListAct;
import com.allaren.ficc.adapter.RequirementAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.biz.OnCollectListener;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.PropertyModel;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.model.resp.RequireListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class RequirementListFragment extends BaseFragment implements LoadMoreListView.OnLastItemVisibleListener,SwipeRefreshLayout.OnRefreshListener,OnCollectListener,ActionCallBack{
	private FiccSwipeRefreshLayout swiperefreshlayout;
	private RequirementAdapter mAdapter;
	private LoadMoreListView loadmorelist;
	private View header;
    /**
     * Zero-based index of the next page to request. It advances only after a successful load that
     * leaves more records, so a failed load is retried with the same page.
     */
    private int page;
    /**
     * Owner of the listed requirements, sent with every request.
     */
    private String uid;

    public static RequirementListFragment newInstance() {
        return new RequirementListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments holding uid must be set before the fragment is created, because newInstance
        // sets none.
        uid = getArguments().getString("uid");
    }

    @Override
	public View onCreateView(LayoutInflater inflater) {
		View content = inflater.inflate(R.layout.layout_simple_list, null);
			header=inflateContent(inflater,R.layout.layout_user_detail_list_head);
			swiperefreshlayout= (FiccSwipeRefreshLayout) content.findViewById(R.id.swiperefreshlayout);
			swiperefreshlayout.setBackgroundColor(getResources().getColor(R.color.gray_bg_selected));
		swiperefreshlayout.setOnRefreshListener(this);
		loadmorelist= (LoadMoreListView) content.findViewById(R.id.loadmorelist);
		loadmorelist.setOnLastItemVisibleListener(this);
		mAdapter=new RequirementAdapter(mContext,this,this);
		// The header is added before setAdapter, which ListView requires on older platform
		// versions. requestData may later remove it and add it back.
		loadmorelist.addHeaderView(header);
		loadmorelist.setAdapter(mAdapter);
			swiperefreshlayout.setRefreshing(true);
        // The first load is page 0 with the spinner showing. Its response, or its error, turns the
        // spinner off.
        requestData();
		return content;
	}

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

	private void requestData(){
        Map<String,Object> params=new HashMap();
        // The page size is ten, so page 2 asks for the records starting at offset 20.
        params.put("start",String.valueOf(page*10));
        params.put("length",String.valueOf(10));
        params.put("uid",uid);
        requestTag= FiccRequest.getInstance().get("/needhomepage", params, RequireListResp.class, new Response.Listener<RequireListResp>() {
            @Override
            public void onResponse(RequireListResp response) {
                // Responses that arrive after the activity is gone or finishing are dropped.
                if (getActivity() != null && !getActivity().isFinishing()){
                // Page 0 means a refresh or the first load, so the pull spinner is stopped. For
                // any later page the list's load-more footer is stopped instead.
                if (page == 0)
                    swiperefreshlayout.setRefreshing(false);
                else
                    loadmorelist.onLastRefreshComplete();
                if (response.result!=null&&response.result.recordsTotal!=0){
                    hideEmptyView();
                    // Adds the header back if an earlier empty result removed it.
                    if (loadmorelist.getHeaderViewsCount()==0)
                        loadmorelist.addHeaderView(header);
                    // The title and total count are written only for the first page.
                    if (page == 0){
                        TextView tv_title= (TextView) header.findViewById(R.id.tv_title);
                        TextView tv_count= (TextView) header.findViewById(R.id.tv_count);
                        tv_title.setText("全部需求");
                        tv_title.setTextColor(getResources().getColor(R.color.text_333333));
                        tv_count.setText("("+response.result.recordsTotal+")");
                    }
                    mAdapter.setData(response.result.data,page);
                    // Example with recordsTotal 25: pages 0 and 1 bring the count to 10 and 20 and
                    // each advances the page. Page 2 brings it to 25, which meets the total, so
                    // loading stops.
                    if (mAdapter.getCount() >= response.result.recordsTotal)
                        loadmorelist.isNoMoreLoad();
                    else{
                        loadmorelist.setLoadMoreEnable(true);
                        page++;
                    }
                }else{
                    // An empty result clears any old rows, hides the footer and header, and shows
                    // the empty placeholder.
                    if (mAdapter.getCount()>0)
                        mAdapter.clear();
                    loadmorelist.noMoreAndHideFooter();
                    if (loadmorelist.getHeaderViewsCount()>0)
                        loadmorelist.removeHeaderView(header);
                    showEmptyView("暂无需求");
                }
                    }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FiccAlert.showToast(mContext, "网络异常");
                // The page is left unchanged, so the next refresh or scroll asks for the same
                // records again.
                if (page == 0)
                    swiperefreshlayout.setRefreshing(false);
                else
                    loadmorelist.onLastRefreshComplete();
            }
        });
    }

    @Override
    public void onCollectSuccess(int type, String rid) {
        // Searches the rows in order and stops at the first one with this id. Type 4 marks it
        // collected and type 5 uncollected. Any other type only redraws the list.
        for (int i=0;i<mAdapter.getCount();i++){
            RequireListModel model= mAdapter.getItem(i);
            if (model.id.equals(rid)){
                switch (type){
                    case 4:
                        model.is_collect="1";
                        break;
                    case 5:
                        model.is_collect="0";
                        break;
                }
                    mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Subscribe
    public void onRecIntent(Intent intent){
        switch (intent.getAction()){
            case "action_static_collect":
                // Collect changes made on other screens arrive with an id array and go through
                // onSuccess. Its default branch applies them to the matching row.
                onSuccess(null,intent.getIntExtra("type",-1),intent.getStringArrayExtra("id"));
                break;
            case "action_close_req":
                // This action is posted by the close branch of onSuccess once the server has
                // accepted the close.
                close(intent.getStringExtra("id"));
                break;
        }
    }

	@Override
	public void onLastItemVisible() {
        requestData();
	}

    @Override
	public void onNoMoreLoad(LinearLayout layout, ProgressBar pro) {

	}

	@Override
	public void onRefresh() {
        page=0;
        requestData();
	}

    @Override
    public void onTagClick(Object model) {
        // An empty id is passed on when the model is neither a String nor a PropertyModel.
        String id="";
        if (model instanceof String)
            id= (String) model;
        else if (model instanceof PropertyModel){
            PropertyModel propertyModel= (PropertyModel) model;
            id=propertyModel.pid;
        }
        FiccToAct.toActById(mContext, RequirementListAct.class,id);
    }

    @Override
    public void onSuccess(Object t, int type, String... id) {
        // The default branch is written first, but Java takes it only when no case matches, so
        // types 6, 7, 12, 13 and 14 still reach their own branches. Every other type is treated as
        // a collect result, with the row id in id[0].
        switch (type){
            default:
                onCollectSuccess(type,id[0]);
                break;
            case 6:
                FiccUtil.call((String) t,getActivity(),null);
                break;
            case 7:
                RequireListModel model=(RequireListModel)t;
                // Chat is refused when the requirement belongs to the signed-in user.
                if (model.uid.equals(UserManager.getUserInfo().id)){
                    FiccAlert.showToast(mContext,"这是你的需求");
                }else {
                    // Chat contacts are keyed by "user" plus the uid. If the chat manager has no
                    // such contact yet, one is created from the requirement's fields.
                    Contact contact= EMManager.getInstance().getContact("user"+model.uid);
                    if (contact==null)
                        EMManager.getInstance().createNewContact(model.uid,model.headimg,"user"+model.uid,model.name,model.tel);
                    // Without a chat-service login, checkLogin is called instead of opening the
                    // chat.
                    if(UserManager.isHxLogin())
                        FiccToAct.toActSingleTask(mContext,new Intent(mContext, ChatActivity.class).putExtra("require",model));
                    else
                        UserManager.checkLogin();
                }
                break;
            case 12:
                CallResp resp= (CallResp) t;
                // The remaining call count is ten minus the times already used, so with times 3
                // the call is made with 7 left. This fragment is passed as the callback, together
                // with the ids.
                FiccUtil.call(resp.result.tel, 10-resp.result.times,getActivity(),this,id);
                break;
            case 13:
                CallDL.record_call(id,1);
                break;
            case 14:
                HashMap<String,Object> params=new HashMap<String,Object>();
                // The close request sends the numeric id with status 3. The local row changes only
                // when the broadcast below comes back through onRecIntent.
                params.put("id", Integer.parseInt(id[0]));
                params.put("status",3);
                FiccRequest.getInstance().put("/need", params, BaseResp.class, new Response.Listener<BaseResp>() {
                    @Override
                    public void onResponse(BaseResp response) {
                        FiccAlert.showToast(mContext,"关闭成功");
                        FiccApp.getBus().post(new Intent("action_close_req").putExtra("id",id[0]));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                break;
        }
    }

    private void close(String id){
        for (int i=0;i<mAdapter.getCount();i++){
            RequireListModel model= mAdapter.getItem(i);
            if (model.id.equals(id)){
                // Status 3 is the same value sent to the server when a requirement is closed in
                // onSuccess.
                model.status=3;
                mAdapter.notifyDataSetChanged();
                break;
            }

        }
    }

    @Override
    public void onFailed(VolleyError error) {
        // Matches on the error message. not_login opens the login screen, not_verify runs the
        // permission check with empty strings, and any other message is ignored.
        if ("not_login".equals(error.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(error.getMessage())){
            FiccUtil.checkLimit(mContext,"","");
        }
    }
}
