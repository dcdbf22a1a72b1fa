/*
 * Binds a list of string-keyed maps into rows of a goods layout for a list view, each row showing
 * a title, a price with two decimals and a suffix, and a cover image. getView inflates a row only
 * when the list hands it no recycled view, and otherwise reads the child views back from the
 * ViewHolder stored in the row's tag. Covers load through the shared ImageLoader with the list
 * display options, and a built-in drawable is used when a row has no cover.
 */
package me.dradetec.www.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.tool.MyOptions;

public class TradeGoodsViewAdapter extends BaseAdapter {
	/**
	 * Kept by reference, so getCount reflects the caller's list as it is when the list view asks.
	 */
	private List<HashMap<String, Object>> list;
	private Context context;
	private ViewHolder holder;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();
	
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder { 
		TextView tv_tradegoods_title;
		TextView tv_tradegoods_price;
		ImageView iv_tradegoods;
    
	}

	public TradeGoodsViewAdapter(Context context, List<HashMap<String, Object>> list) { 
		this.list = list;
		this.context = context;
   
	} 
	public int getCount() { 
		return list.size(); 
	} 
	
	public Object getItem(int position) { 
		return null; 
	} 

	public long getItemId(int position) { 
		return 0; 
	}

	@SuppressLint("InflateParams") 
	public View getView(int position, View convertView, ViewGroup parent) { 
		if (convertView == null) {
			holder = new ViewHolder(); 
			// Inflated without a parent, which is what the InflateParams lint suppression on this
			// method covers.
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_tradegoods_item, null);
			holder.tv_tradegoods_title = (TextView) convertView.findViewById(R.id.tv_tradegoods_title);
			holder.tv_tradegoods_price = (TextView) convertView.findViewById(R.id.tv_tradegoods_price);
			holder.iv_tradegoods = (ImageView) convertView.findViewById(R.id.iv_tradegoods);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		} 
		// Each map needs a non-null "title", since toString is called on it directly.
		holder.tv_tradegoods_title.setText(list.get(position).get("title").toString());
		DecimalFormat absdf2 = new DecimalFormat("#0.00");
		// The price's text must parse as a double: for example "12.5" becomes "12.50" and "3"
		// becomes "3.00", each followed by the suffix, while text that does not parse throws
		// NumberFormatException.
		holder.tv_tradegoods_price.setText(absdf2.format(Double.parseDouble(list.get(position).get("price").toString()))+"元");
		// A null or empty cover sets the placeholder explicitly, which also replaces any image the
		// recycled row showed for an earlier position.
		if(list.get(position).get("cover")!=null&&!list.get(position).get("cover").equals("")){
			imageLoader.displayImage(list.get(position).get("cover").toString(),holder.iv_tradegoods,options);
		}else{
			holder.iv_tradegoods.setImageResource(R.drawable.ic_business);
		}

		return convertView;
	} 

}
