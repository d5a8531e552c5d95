/*
 * Supplies the content view for a fragment built by BaseFragment: it inflates the frag_article
 * layout and keeps references to its swipe-refresh container and load-more list.
 */
package com.allaren.ficc.fragment;

import android.view.LayoutInflater;
import android.view.View;

import com.allaren.ficc.R;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;

public class ArticleFragment extends BaseFragment {

	private FiccSwipeRefreshLayout swiperefreshlayout;
	private LoadMoreListView lv_article;

	public static ArticleFragment newInstance() {
		return new ArticleFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		// This runs once per fragment instance, because the base class caches the returned view
		// and reuses it when the view is recreated.
		View frag_article = inflateContent(inflater, R.layout.frag_article);
		swiperefreshlayout = (FiccSwipeRefreshLayout) frag_article
				.findViewById(R.id.swiperefreshlayout);
		lv_article = (LoadMoreListView) frag_article
				.findViewById(R.id.lv_article);
		return frag_article;
	}
}
