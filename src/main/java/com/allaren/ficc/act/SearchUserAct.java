/*
 * Search screen that keeps a persisted list of recent keywords and hands the chosen keyword on. A
 * keyword reaches search() from the keyboard's search action, from the right-hand button when it
 * reads "搜索", or from a tapped history row. saveHistory() then moves the keyword to the front,
 * trims the list, writes it back through FileUtils and finishes the screen. Before finishing, it
 * opens UserListAct when the intent extra "from" was "index"; otherwise it returns the keyword as
 * this activity's result.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.adapter.SearchHistoryAdapter;
import com.allaren.ficc.util.FileUtils;
import com.allaren.ficc.view.ClearEditText;

import java.util.ArrayList;

/**
 * 搜索界面
 * 
 */
public class SearchUserAct extends BaseAct implements View.OnClickListener {

	/**
	 * Key passed to FileUtils for reading, writing and deleting the stored history list.
	 */
	private static final String FILE_NAME = "search_user_history";
	private ClearEditText et_search;
	private TextView tv_cancel;
	private LinearLayout ll_history;
	private TextView tv_clear;
	private ListView lv_history;
	private ArrayList<String> history;
	private SearchHistoryAdapter mAdapter;
	/**
	 * Filled by handleIntent from the "from" extra; only saveHistory reads it.
	 */
	private String from;

	@Override
	public boolean isSupportToolBar() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.act_search, true);
		et_search = (ClearEditText) findViewById(R.id.et_search);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		ll_history = (LinearLayout) findViewById(R.id.ll_history);
		tv_clear = (TextView) findViewById(R.id.tv_clear);
		lv_history = (ListView) findViewById(R.id.lv_history);
		mAdapter = new SearchHistoryAdapter(mContext);
		lv_history.setAdapter(mAdapter);
		loadHistory();
		lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// history stays null when nothing was loaded, so taps are ignored in that case.
				if (history!=null) {
					search(history.get(position));
				}
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The label doubles as the button's mode, and onClick branches on this exact text,
				// so the two strings must stay in step.
				if (s.length()>0) {
					tv_cancel.setText("搜索");
				}else {
					tv_cancel.setText("取消");
				}
			}
		});
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME search action is consumed; any other action returns false and keeps
				// its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(et_search.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		tv_cancel.setOnClickListener(this);
		tv_clear.setOnClickListener(this);

	}

	@Override
	protected void handleIntent(Intent intent) {
		super.handleIntent(intent);
		from=intent.getStringExtra("from");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			switch (tv_cancel.getText().toString()) {
			case "取消":
				finish();
				break;
			case "搜索":
				search(et_search.getText().toString());
				break;
			}
			break;
		case R.id.tv_clear:
			clearHistory();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示搜索历史 
	 */
	private void loadHistory() {
		// If this yields null, the adapter keeps its initial data and saveHistory creates a fresh
		// list on the first search.
		history = (ArrayList<String>) FileUtils.getObject(FILE_NAME);
		if (history != null) {
			mAdapter.setData(history);
		}
	}

	/**
	 * 清空搜索历史
	 */
	private void clearHistory() {
		// Deletes the stored file, empties the list in place and hands it to the adapter again so
		// the rows disappear.
		if (history != null) {
			FileUtils.deleteFile(FILE_NAME);
			history.clear();
			mAdapter.setData(history);
		}
	}

	/**
	 * 执行搜索操作
	 * 
	 * @param key 查找的关键词
	 */
	private void search(String key) {
		/**
		 * 保存此次搜索的历史记录
		 */
		saveHistory(key);
	}

	/**
	 * 保存搜索历史
	 */
	private void saveHistory(String key) {
		if (history == null)
			history = new ArrayList<String>();
		// Removing before inserting moves a repeated keyword to the front instead of listing it
		// twice; for example, [a, b, c] plus b becomes [b, a, c].
		history.remove(key);
		history.add(0, key);
		// After one insert the list has at most one extra entry; for example, 10 saved plus a new
		// one gives 11, and index 10, the oldest, is dropped.
		if (history.size() > 10) {
			history.remove(10);
		}
		FileUtils.writeObject(history, FILE_NAME);
		// The constant is on the left, so a null "from" falls through to the result branch.
		if ("index".equals(from)) {
			startActivity(new Intent(mContext, UserListAct.class).putExtra("key", key));
		}else {
			Intent data=new Intent();
			data.putExtra("key", key);
			setResult(RESULT_OK, data);
		}
		// Runs in both branches, so a search always closes this screen.
		finish();
	}
}
