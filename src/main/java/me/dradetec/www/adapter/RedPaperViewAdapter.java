/*
 * Binds a user's red packets, held as maps, to rows showing a cover, the price, a validity range,
 * and the exchange time, place and notes. Three parts of each row open other screens. The cover
 * opens Goods, the zhuan area opens Zhuan, and the use area opens RedPaperUse. Each passes bundle
 * extras taken from that row's map. Every launch casts the context to MyRedPaperList and calls
 * startActivityForResult on it, so that activity must own the adapter and receives the results.
 */
package me.dradetec.www.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.activity.Goods;
import me.dradetec.www.activity.MyRedPaperList;
import me.dradetec.www.activity.RedPaperUse;
import me.dradetec.www.activity.Zhuan;
import me.dradetec.www.tool.MyOptions;

public class RedPaperViewAdapter  extends BaseAdapter {
	private List<HashMap<String,Object>> list;
	private Context context;
	/**
	 * The list is read directly by position; getItem and getItemId give no row data back to
	 * callers.
	 */
	public RedPaperViewAdapter(Context context,List<HashMap<String,Object>> list) {
		this.list = list;
		this.context = context;
	}
	@Override
	public int getCount() {
		return list.size();
	
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	ImageLoader imageLoader = ImageLoader.getInstance(); 
	DisplayImageOptions options = MyOptions.getListOptions();
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder caches the eight child views on first inflation; recycled rows reuse them
		// through the tag.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_redpaper_item, null);
			holder.tv_redpaper_price = (TextView)convertView.findViewById(R.id.tv_redpaper_price);
			holder.tv_rob_youxiao = (TextView)convertView.findViewById(R.id.tv_rob_youxiao);
			holder.ll_redpaper_use = (LinearLayout)convertView.findViewById(R.id.ll_redpaper_use);
			holder.ll_redpaper_zhuan = (LinearLayout)convertView.findViewById(R.id.ll_redpaper_zhuan);
			holder.iv_redpaper_cover=(ImageView)convertView.findViewById(R.id.iv_redpaper_cover);
			holder.tv_exchangetime = (TextView)convertView.findViewById(R.id.tv_exchangetime);
			holder.tv_exchangeplace = (TextView)convertView.findViewById(R.id.tv_exchangeplace);
			holder.tv_mark = (TextView)convertView.findViewById(R.id.tv_mark);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// cover must be non-null here, since equals is called on it. An empty string shows the
		// ic_business placeholder, and anything else is loaded through ImageLoader.
		if(list.get(position).get("cover").equals("")) {
			holder.iv_redpaper_cover.setImageResource(R.drawable.ic_business);
		}
		else {
			imageLoader.displayImage(list.get(position).get("cover").toString(), holder.iv_redpaper_cover, options);
		}
		// Each line is numbered and trimmed, so surrounding whitespace in the stored text never
		// shows.
		holder.tv_exchangetime.setText("1.兑换时间:"+list.get(position).get("exchangetime").toString().trim());
		holder.tv_exchangeplace.setText("2.兑换地点:"+list.get(position).get("exchangeplace").toString().trim());
		holder.tv_mark.setText("3.备注:"+list.get(position).get("mark").toString().trim());
		// "#0.00" always shows two decimals and at least one integer digit. For example, 3 shows
		// as "3.00" and 0.5 as "0.50".
		DecimalFormat decimalFormat2 = new DecimalFormat("#0.00");  
		holder.tv_redpaper_price.setText(decimalFormat2.format(Double.parseDouble(list.get(position).get("price").toString())));
		String youxiao = "有效期:"+list.get(position).get("start_time").toString()+"至"+list.get(position).get("end_time").toString();
		holder.tv_rob_youxiao.setText(youxiao);
		// Parsed once per bind and captured by the listeners. Non-numeric text in these keys
		// throws NumberFormatException while the row is being drawn, not when it is clicked.
		final double price = Double.parseDouble(list.get(position).get("price").toString());
		final double bigoneprice = Double.parseDouble(list.get(position).get("bigoneprice").toString());
		final double userlimitprice = Double.parseDouble(list.get(position).get("userlimitprice").toString());
		// These values are cast, not converted, so start_time, end_time and title must be stored
		// as String objects or the cast throws.
		final String start_time = (String)list.get(position).get("start_time");
		final String end_time = (String)list.get(position).get("end_time");
		final int goods_id= Integer.parseInt(list.get(position).get("goods_id").toString());
		final int business_id= Integer.parseInt(list.get(position).get("business_id").toString());
		final int goodsinfoid= Integer.parseInt(list.get(position).get("id").toString());
		final String title  = (String)list.get(position).get("title");
		
		// The Goods screen opens with business_id only, using request code 12.
		holder.iv_redpaper_cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context, Goods.class);
				Bundle bundle=new Bundle();
				bundle.putInt("business_id",business_id );
				intent.putExtras(bundle);
				((MyRedPaperList) context).startActivityForResult(intent, 12);
			}
		});
		// Zhuan receives the ids, all three prices and the title, with request code 1000 and
		// CLEAR_TOP set.
		holder.ll_redpaper_zhuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i_zhuan=new Intent();
				Bundle bundle=new Bundle();
				bundle.putInt("goods_id", goods_id);
				bundle.putInt("business_id", business_id);
				bundle.putInt("goodsinfoid", goodsinfoid);
				bundle.putDouble("price", price);
				bundle.putDouble("bigoneprice", bigoneprice);
				bundle.putDouble("userlimitprice", userlimitprice);
				bundle.putString("title", title);
				i_zhuan.putExtras(bundle);
				i_zhuan.setClass(context, Zhuan.class);
				i_zhuan.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((MyRedPaperList) context).startActivityForResult(i_zhuan, 1000);
			}
		});
		
		// RedPaperUse receives the validity range, the ids, the price and the title. It uses the
		// same request code 1000 as Zhuan, so the two results are told apart only by their data.
		holder.ll_redpaper_use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i_use=new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("start_time", start_time);
				bundle.putString("end_time",end_time );
				bundle.putInt("goods_id", goods_id);
				bundle.putInt("business_id", business_id);
				bundle.putInt("goodsinfoid", goodsinfoid);
				bundle.putDouble("price", price);
				bundle.putString("title", title);
				i_use.putExtras(bundle);
				i_use.setClass(context, RedPaperUse.class);
				i_use.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((MyRedPaperList) context).startActivityForResult(i_use, 1000);
			}
		});
		return convertView;
	}
	/**
	 * Holds whichever row getView most recently bound; the listeners use captured finals, not this
	 * field.
	 */
	private ViewHolder holder;
	private static class ViewHolder {
		
		TextView tv_redpaper_price;
		TextView tv_rob_youxiao;
		LinearLayout ll_redpaper_use;
		LinearLayout ll_redpaper_zhuan;
		ImageView iv_redpaper_cover;
		TextView tv_exchangetime;
		TextView tv_exchangeplace;
		TextView tv_mark;
	}
}
