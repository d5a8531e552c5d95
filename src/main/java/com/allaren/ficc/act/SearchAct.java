/*
 * Lets the user enter or pick a search keyword, keeps the last ten distinct keywords in the
 * "search_history" file, and passes the chosen keyword on. Typing, the IME search key, the "搜索"
 * button and tapping a history row all go through search, which saves the keyword and then ends
 * the screen. Opened with "from" equal to "index", it starts RequirementListAct with the keyword.
 * Otherwise it returns the keyword as a RESULT_OK result under "key".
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

public class SearchAct extends BaseAct implements View.OnClickListener {
    private ClearEditText et_search;
    private ListView lv_history;
    private LinearLayout ll_history;
    private TextView tv_cancel;
    private TextView tv_clear;
    private static final String FILE_NAME = "search_history";
    private ArrayList<String> history;
    private SearchHistoryAdapter mAdapter;
    /**
     * "from" extra; only the value "index" changes where the keyword goes.
     */
    private String from;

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
                // position indexes the history list, which is the same list given to the adapter.
                if (history != null)
                    search(history.get(position));
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button reads "搜索" while there is text and "取消" when empty; onClick
                // dispatches on this text.
                if (s.length() > 0)
                    tv_cancel.setText("搜索");
                else
                    tv_cancel.setText("取消");
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search action searches; other actions are left to the default
                // handling.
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
    public boolean isSupportToolBar() {
        return false;
    }

    @Override
    protected void handleIntent(Intent intent) {
        from = intent.getStringExtra("from");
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
        }
    }

    private void loadHistory() {
        // Returns the list saved by saveHistory; when no file exists history stays null and the
        // adapter is left empty.
        history = (ArrayList<String>) FileUtils.getObject(FILE_NAME);
        if (history != null)
            mAdapter.setData(history);
    }

    private void clearHistory() {
        if (history != null) {
            // Deletes the file and empties the shared list in place so the adapter shows nothing.
            FileUtils.deleteFile(FILE_NAME);
            history.clear();
            mAdapter.setData(history);
        }
    }

    private void search(String key) {
        saveHistory(key);
    }

    private void saveHistory(String key) {
        if (history == null)
            history = new ArrayList<>();

        // Moves a repeated keyword to the front instead of duplicating it, e.g. [a, b, c] with b
        // becomes [b, a, c].
        history.remove(key);
        history.add(0, key);
        // Keeps at most 10 entries by dropping the one pushed to index 10.
        if (history.size() > 10)
            history.remove(10);
        FileUtils.writeObject(history, FILE_NAME);
        // From the index screen a new list screen is started; otherwise the keyword goes back to
        // the caller under "key".
        if ("index".equals(from))
            startActivity(new Intent(mContext, RequirementListAct.class).putExtra("key", key));
        else {
            Intent data = new Intent();
            data.putExtra("key", key);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
