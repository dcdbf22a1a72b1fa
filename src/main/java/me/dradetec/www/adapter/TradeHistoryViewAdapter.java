/*
 * Binds Trade objects into rows of the trade item layout and turns taps into Message objects sent
 * to the Handler given by the caller. Each message's what code names the action and its obj is a
 * HashMap with the values the receiver needs: 4 for a tap on the business title, 1 from btn_talk
 * and 2 from btn_trade for trades whose status is 0. Row values are copied into final locals
 * before the listeners are built, so each listener keeps the values of the position it was bound
 * for. The handler must be non-null, because every listener calls obtainMessage on it.
 */
package me.dradetec.www.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.model.Trade;
import me.dradetec.www.tool.MyOptions;

public class TradeHistoryViewAdapter extends BaseAdapter{
	/**
	 * Kept by reference; getCount and getView read the caller's list directly.
	 */
	private List<Trade> list;
	private Context context;
	private ViewHolder holder;
	/**
	 * Receives every click message this adapter sends, with what codes 1, 2 and 4.
	 */
	private Handler handler;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder { 
		ImageView iv_trade;
		TextView tv_trade_createtime;
		ImageView iv_buy;
		TextView tv_trade_businesstitle;
		TextView tv_trade_price;
		TextView tv_trade_yinyuan;
		TextView tv_trade_fabuname;
		TextView tv_trade_notice;
		Button btn_trade;
		Button btn_talk;
	}
	
	public TradeHistoryViewAdapter(Context context,List<Trade> list,Handler handler){
		this.list=list;
		this.context=context;
		this.handler = handler;
	}
	
	@Override
	public int getCount() { 
		return list.size(); 
	} 
	
	public Object getItem(int position) { 
		return null; 
	} 

	public long getItemId(int position) { 
		return 0; 
	}
	
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) { 
		if (convertView == null) {
			holder = new ViewHolder(); 
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_trade_item, null);
			holder.iv_trade = (ImageView) convertView.findViewById(R.id.iv_trade);
			holder.tv_trade_createtime = (TextView) convertView.findViewById(R.id.tv_trade_createtime);
			holder.iv_buy = (ImageView) convertView.findViewById(R.id.iv_buy);
			holder.tv_trade_businesstitle = (TextView) convertView.findViewById(R.id.tv_trade_businesstitle);
			holder.tv_trade_price = (TextView) convertView.findViewById(R.id.tv_trade_price);
			holder.tv_trade_yinyuan = (TextView) convertView.findViewById(R.id.tv_trade_yinyuan);
			holder.tv_trade_fabuname = (TextView) convertView.findViewById(R.id.tv_trade_fabuname);
			holder.tv_trade_notice = (TextView) convertView.findViewById(R.id.tv_trade_notice);
			holder.btn_trade = (Button) convertView.findViewById(R.id.btn_trade);
			holder.btn_talk = (Button) convertView.findViewById(R.id.btn_talk);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// HH gives a 24-hour clock, and the SimpleDateFormat lint warning about the default locale
		// is suppressed on this method.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		holder.tv_trade_createtime.setText("发布时间  "+format.format(list.get(position).getCreatetime()));
		// Type 0 selects the red dot, and any other type the plain one.
		if(list.get(position).getType()==0){
			holder.iv_buy.setImageResource(R.drawable.red_round);
		}else{
			holder.iv_buy.setImageResource(R.drawable.round);
		}
		// A null or empty avatar sets the logo explicitly, replacing any image from the row's
		// earlier position.
		if(list.get(position).getAvatar()!=null&&!list.get(position).getAvatar().equals("")){
			imageLoader.displayImage(list.get(position).getAvatar(),holder.iv_trade,options);
		}else{
			holder.iv_trade.setImageResource(R.drawable.logo);
		}
		holder.tv_trade_businesstitle.setText(list.get(position).getTitle());
		// Final so the anonymous listener can capture it, which also keeps this position's id
		// after the row view is reused.
		final int businessid = list.get(position).getBusiness_id();
		// Setting a new listener on each bind replaces the one from the row's earlier position, so
		// a tap reports the business now shown.
		holder.tv_trade_businesstitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// obtainMessage takes a pooled Message whose target is this handler, and
				// sendMessage queues it on that handler's thread.
				Message msg = handler.obtainMessage();
				HashMap<String, Integer> mp = new HashMap<String, Integer>();
				mp.put("businessid", businessid);//业务ID
				msg.what = 4;
				msg.obj = mp;
				handler.sendMessage(msg);
				
			}
		});
		// Price and yinyuan are ints concatenated between fixed texts, so a price of 50 shows as
		// 50 with no decimals.
		holder.tv_trade_price.setText("代金券"+list.get(position).getPrice()+"元");
		holder.tv_trade_yinyuan.setText(list.get(position).getYinyuan()+"枚");
		holder.tv_trade_fabuname.setText(list.get(position).getSubmitname());
		holder.tv_trade_notice.setText(list.get(position).getNotice());

		final int tradeid = list.get(position).getId(); //根据实体类Trade的getId()获取到该信息的ID
		
		// Copied into finals for the map that btn_trade sends below.
		final int price = list.get(position).getPrice();
		final int yinyuan = list.get(position).getYinyuan();
		final String notice = list.get(position).getNotice();
		// For status 0 both buttons get labels and listeners, but only btn_talk is made visible.
		if(list.get(position).getStatus()==0){
			holder.btn_talk.setVisibility(View.VISIBLE);
			holder.btn_trade.setVisibility(View.GONE);
			holder.btn_talk.setText("撤销交易");
			holder.btn_trade.setText("修改交易");
			// Sends what 1 with only the trade id.
			holder.btn_talk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Message msg = handler.obtainMessage();
					HashMap<String, Integer> mp = new HashMap<String, Integer>();
					mp.put("tradeid", tradeid);//交易ID
					msg.what = 1;
					msg.obj = mp;
					handler.sendMessage(msg);
				}
			});
			// Sends what 2, and the map is typed to Object because it mixes Integer values with
			// the String notice.
			holder.btn_trade.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Message msg = handler.obtainMessage();
					HashMap<String, Object> mp = new HashMap<String, Object>();
					mp.put("tradeid", tradeid);//交易ID
					mp.put("price", price);//面额
					mp.put("yinyuan", yinyuan);//银元
					mp.put("notice", notice);//备注
					msg.what = 2;
					msg.obj = mp;
					handler.sendMessage(msg);
				}
			});
		}else{
			// Any nonzero status shows only btn_trade, with a fixed label and no listener left
			// from a status 0 trade this recycled row showed before.
			holder.btn_talk.setVisibility(View.GONE);
			holder.btn_trade.setVisibility(View.VISIBLE);
			holder.btn_trade.setText("交易完成");
			holder.btn_trade.setOnClickListener(null);
		}
		return convertView;
	}

}
