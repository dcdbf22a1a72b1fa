/*
 * Binds Trade objects into rows of the same item layout that TradeHistoryViewAdapter uses, and
 * sends taps as Message objects to the caller's Handler. Both buttons get listeners on every row
 * regardless of status: btn_talk sends what 3 with the trade id, and btn_trade sends what 2 for
 * type 1 trades or 1 otherwise, with the id, amounts and two prompt lines built from the row. A
 * tap on the business title sends what 4 with the business id. The handler must be non-null,
 * because every listener calls obtainMessage on it.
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

public class TradeListViewAdapter extends BaseAdapter{
	private List<Trade> list;
	private Context context;
	private ViewHolder holder;
	/**
	 * Receives what codes 1 to 4 from this adapter's listeners.
	 */
	private Handler handler;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();
	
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
	
	public TradeListViewAdapter(Context context,List<Trade> list,Handler handler){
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
			// Inflated without a parent; the recycled row's ViewHolder is reused below.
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
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		holder.tv_trade_createtime.setText("发布时间  "+format.format(list.get(position).getCreatetime()));
		// Type 0 selects the red dot, and any other type the plain one.
		if(list.get(position).getType()==0){
			holder.iv_buy.setImageResource(R.drawable.red_round);
		}else{
			holder.iv_buy.setImageResource(R.drawable.round);
		}
		if(list.get(position).getAvatar()!=null&&!list.get(position).getAvatar().equals("")){
			imageLoader.displayImage(list.get(position).getAvatar(),holder.iv_trade,options);
		}else{
			holder.iv_trade.setImageResource(R.drawable.logo);
		}
		// Final so the title listener keeps this position's business id after the row view is
		// reused.
		final int businessid = list.get(position).getBusiness_id();
		holder.tv_trade_businesstitle.setText(list.get(position).getTitle());
		holder.tv_trade_businesstitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The message is queued for this handler's thread, with the business id under what
				// 4.
				Message msg = handler.obtainMessage();
				HashMap<String, Integer> mp = new HashMap<String, Integer>();
				mp.put("businessid", businessid);//业务ID
				msg.what = 4;
				msg.obj = mp;
				handler.sendMessage(msg);
				
			}
		});
		// Price and yinyuan are ints, so they appear without decimals.
		holder.tv_trade_price.setText("代金券"+list.get(position).getPrice()+"元");
		holder.tv_trade_yinyuan.setText(list.get(position).getYinyuan()+"枚");
		holder.tv_trade_fabuname.setText(list.get(position).getSubmitname());
		holder.tv_trade_notice.setText(list.get(position).getNotice());

		final int tradeid = list.get(position).getId(); //根据实体类Trade的getId()获取到该信息的ID
		
		final int price = list.get(position).getPrice();
		final int yinyuan = list.get(position).getYinyuan();
		// Default wording for any type other than 1: the first line names the title and price, and
		// the second states the yinyuan as a cost.
		String dirOneText = list.get(position).getTitle()+"现金红包"+list.get(position).getPrice()+"元";
		String dirTwoText = "本次交易将花费您"+list.get(position).getYinyuan()+"枚银元";
		final int type = list.get(position).getType();
		// Type 1 reverses the direction: with price 10 and yinyuan 5, the 10 is worded as a cost
		// and the 5 as a gain, while other types word the 5 as the cost.
		if(type==1){
			dirOneText = "本次交易将花费您"+list.get(position).getTitle()+"现金红包"+list.get(position).getPrice()+"元";
			dirTwoText = "您将获得"+list.get(position).getYinyuan()+"枚银元";
		}
		// Separate finals are needed because the anonymous listener can capture only effectively
		// final locals, and dirOneText may be reassigned above.
		final String dirOne = dirOneText;
		final String dirTwo = dirTwoText;
		 
		// Sends what 3 with only the trade id, on every row whatever its status.
		holder.btn_talk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Message msg = handler.obtainMessage();
				HashMap<String, Integer> mp = new HashMap<String, Integer>();
				mp.put("tradeid", tradeid);//交易ID
				msg.what = 3;
				msg.obj = mp;
				handler.sendMessage(msg);
				
			}
		});
		holder.btn_trade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Message msg = handler.obtainMessage();
				HashMap<String, Object> mp = new HashMap<String, Object>();
				mp.put("tradeid", tradeid);//交易ID
				mp.put("price", price);//面额
				mp.put("yinyuan", yinyuan);//银元
				mp.put("dirOne", dirOne);
				mp.put("dirTwo", dirTwo);
				// Type 1 sends what 2 and any other type sends what 1. TradeHistoryViewAdapter
				// sends the same numbers for other actions, so a handler shared by both could not
				// tell them apart.
				if(type==1){
					msg.what = 2;
				}else{
					msg.what = 1;
				}
				msg.obj = mp;
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}

}
