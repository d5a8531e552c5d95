/*
 * Shows trade categories as a paged grid, nine per page, each with an icon, a name and an optional
 * count badge. The constructor binds the views and connects the pager adapter and circle
 * indicator. display(List) stores the categories, reads current counts from the CategoryNumLoader
 * singleton and sizes the page array; the adapter then builds a PagerHolder for each page as the
 * pager asks for it. display(HashMap) swaps in new counts and redraws pages already built, and
 * update(String) hides one badge by category id.
 */
package com.allaren.ficc.viewcontroller;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.RequirementListAct;
import com.allaren.ficc.dataloader.CategoryNumLoader;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.model.CategoryNumModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.WebImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;

public class TradeCategoryController implements IController{
	private TextView tv_re_title;
	private LinearLayout ll_rec;
	private CirclePageIndicator cpi_category;
	private ViewPager viewPager;
	private List<CategoryModel> datas;
	private RecAdapter mAdapter;
	private LayoutInflater mInflater;
	private PagerHolder[] holders;
	/**
	 * Counts keyed by category id; when null or missing an id, that item shows no badge.
	 */
	private HashMap<String, CategoryNumModel> numModels;
	private CategoryNumLoader.OnNumChangeListener mListener;
	/**
	 * Category id to the item views last drawn for it, created by the first PagerHolder and read
	 * by update.
	 */
	private HashMap<String, ViewHolder> itemHolders;
	private Context mContext;
	
	public TradeCategoryController(View view, Context context, CategoryNumLoader.OnNumChangeListener listener){
		mContext = context;
		mListener = listener;
		mInflater  = LayoutInflater.from(mContext);
		tv_re_title = (TextView) view.findViewById(R.id.tv_re_title);
		ll_rec = (LinearLayout) view.findViewById(R.id.ll_rec);
		cpi_category = (CirclePageIndicator) view.findViewById(R.id.cpi_category);
		cpi_category.setFillColor(mContext.getResources().getColor(R.color.text_blue));
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		
		mAdapter = new RecAdapter();
		viewPager.setAdapter(mAdapter);
		cpi_category.setViewPager(viewPager);
	}
	public void showReTitle(boolean show){
		tv_re_title.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void display(List<CategoryModel> categoryModels){
		// An empty or null list hides the whole section and keeps the earlier data and page array.
		if(categoryModels == null || categoryModels.size() == 0){
			ll_rec.setVisibility(View.GONE);
			return;
		}
		
		this.datas = categoryModels;
		numModels = CategoryNumLoader.getInstance().getShow();
		
		ll_rec.setVisibility(View.VISIBLE);
		
		int height = 250;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FiccUtil.getPXbyDP(mContext, height));
		viewPager.setLayoutParams(params);
		
		// nine categories per page
		holders = new PagerHolder[datas.size() % 9 > 0 ? datas.size()/9 + 1 : datas.size()/9];
		
		// The array above holds the page count rounded up, e.g. 20 categories give 20/9 = 2 with
		// remainder 2, so 3 pages; its slots stay null until the adapter instantiates each page,
		// and the indicator appears only with more than one page.
		if(holders.length == 1){
			cpi_category.setVisibility(View.GONE);
		}else{
			cpi_category.setVisibility(View.VISIBLE);
		}
		
		// Since getItemPosition returns POSITION_NONE, this makes the pager drop and instantiate
		// every page again against the new list.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only pages already instantiated have holders; null slots are skipped, and they pick up these
	 * counts when built, because numModels is read at draw time. Before any category list,
	 * getCount is 0 and nothing runs.
	 */
	public void display(HashMap<String, CategoryNumModel> show){
		numModels = show;
		if(mAdapter.getCount() > 0){
			for(int i = 0; i < mAdapter.getCount(); i ++){
				if(holders[i] != null){
					holders[i].display();
				}
			}
		}
	}
	
	class RecAdapter extends PagerAdapter
	{
		public RecAdapter()
		{
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = mInflater.inflate(R.layout.item_trade_cat, null);
			// The holder is kept by position so display(HashMap) can redraw the page later;
			// destroyItem leaves this slot set.
			holders[position] = new PagerHolder(view, position);
			holders[position].display();
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			return view;
		}
		@Override
		public int getCount()
		{
			return holders == null ? 0 : holders.length;
		}
		
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view.equals(object);
		}
		// A new category list rebuilds every page, so each gets its holder again.
		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}
	}
	
	class PagerHolder{
		private ViewHolder[] items;
		private int position;
		
		public PagerHolder(View view, int position){
			this.position = position;
			// The page layout is looked up by name for nine items, layout_home_cat1 through
			// layout_home_cat9.
			items = new ViewHolder[9];
			
			for(int i = 0; i < 9; i ++){
				ViewHolder holder = new ViewHolder();
				if(itemHolders == null){
					itemHolders = new HashMap<String, ViewHolder>();
				}
				items[i] = holder;
				
				holder.root = view.findViewById(FiccUtil.getIdByName("layout_home_cat"+(i+1)));
				holder.tv_title = (TextView)holder.root.findViewById(R.id.tv_title);
				holder.tv_count = (TextView)holder.root.findViewById(R.id.tv_count);
				holder.iv_icon  = (WebImageView)holder.root.findViewById(R.id.iv_icon);
			}
		}
		
		public void display(){
			for(int i = 0; i < 9; i ++){
				// Maps a slot to its category, e.g. page 2, slot 4 gives index 2*9+4 = 22.
				int index = position*9 + i;
				final ViewHolder holder = items[i];
				if(index < datas.size()){
					final CategoryModel model = datas.get(index);
					
					holder.root.setVisibility(View.VISIBLE);
					CategoryNumModel numModel = numModels == null ? null : numModels.get(model.id);
					
					// Counts above 99 show as "99+"; zero or no count model hides the badge.
					if(numModel != null && numModel.show != 0){
						holder.tv_count.setVisibility(View.VISIBLE);
						holder.tv_count.setText(numModel.show > 99 ? "99+" : String.valueOf(numModel.show));
					}else{
						holder.tv_count.setVisibility(View.GONE);
					}
					holder.iv_icon.setImageUrl(model.icon);
					holder.tv_title.setText(model.name);
					// The click handler reads the count from this tag, so it sees the count as of
					// the last draw.
					holder.root.setTag(numModel);
					
					itemHolders.put(model.id, holder);
					
					holder.root.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							FiccToAct.toActById(mContext, RequirementListAct.class, model.id);
							if(v.getTag() != null){
								CategoryNumModel temp  = (CategoryNumModel) v.getTag();
								// Only a positive count makes the loader update and hides the
								// badge right away.
								if(temp.show > 0){
									CategoryNumLoader.getInstance().update(model.id, mListener);
									holder.tv_count.setVisibility(View.GONE);
								}
							}
						}
					});
				}else{
					// INVISIBLE rather than GONE keeps empty slots taking their space, so a last
					// partial page keeps the grid's layout.
					holder.root.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	static class ViewHolder {
		View root;
		TextView tv_title;
		TextView tv_count;
		WebImageView iv_icon;
	}
	@Override
	public void refresh() {
		
	}
	
	/**
	 * Does nothing for a category that has not been drawn yet.
	 */
	public void update(String id){
		if(itemHolders != null){
			ViewHolder holder = itemHolders.get(id);
			if(holder != null && holder.tv_count != null){
				holder.tv_count.setVisibility(View.GONE);
			}
		}
	}
}
