/*
 * Renders a trade chat as rows that each contain both an incoming layout and an outgoing layout.
 * For each message, one layout is chosen by comparing the sender's uid with the viewing user's
 * uid. Each row shows the formatted time, the sender's avatar or a default head, the content, and
 * a label that is shown only when isfabu is non-zero. The list is read directly by position.
 */
package me.dradetec.www.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.model.TradeChat;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.RoundImageView;

public class TradeChatViewAdapter extends BaseAdapter {
	private List<TradeChat> list;
	private Context context;
	/**
	 * The current user's id; messages whose uid matches it go to the myself layout.
	 */
	private int uid;
	public TradeChatViewAdapter(Context context,List<TradeChat> list,int uid) {
		this.list = list;
		this.context = context;
		this.uid = uid;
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
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both the other and myself layouts are looked up once per inflated row, because each bind
		// shows one and sets the other to GONE.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_tradechat_item, null);
			holder.tv_chat_time = (TextView)convertView.findViewById(R.id.tv_chat_time);
			//对方聊天布局
			holder.ll_chat_other = (LinearLayout)convertView.findViewById(R.id.ll_chat_other);
			holder.iv_other_chat=(RoundImageView)convertView.findViewById(R.id.iv_other_chat);
			holder.tv_other_isfabu = (TextView)convertView.findViewById(R.id.tv_other_isfabu);
			holder.tv_other_chat_info=(TextView)convertView.findViewById(R.id.tv_other_chat_info);
			//我自己的聊天布局
			holder.ll_chat_myself = (LinearLayout)convertView.findViewById(R.id.ll_chat_myself);
			holder.tv_myself_chat_info = (TextView)convertView.findViewById(R.id.tv_myself_chat_info);
			holder.iv_myself_chat = (RoundImageView)convertView.findViewById(R.id.iv_myself_chat);
			holder.tv_myself_isfabu = (TextView)convertView.findViewById(R.id.tv_myself_isfabu);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getCreatetime must be non-null here, since this adapter has no fallback and formatting a
		// null date throws. A time shows as, for example, 03月15日 14:07.
		SimpleDateFormat sdf=new SimpleDateFormat("MM月dd日 HH:mm");
		
		holder.tv_chat_time.setText(sdf.format(list.get(position).getCreatetime()));
		//不是自己发的消息显示在对方布局
		if (list.get(position).getUid() != uid) {
			// The visibility of both layouts is set on every bind, so a recycled row never keeps
			// its previous side showing.
			holder.ll_chat_myself.setVisibility(View.GONE);
			holder.ll_chat_other.setVisibility(View.VISIBLE);
			// An isfabu of 0 hides the label, and any other value shows it.
			if (list.get(position).getIsfabu()==0) {
				holder.tv_other_isfabu.setVisibility(View.GONE);
			}else {
				holder.tv_other_isfabu.setVisibility(View.VISIBLE);
			}
			
			// A null or empty avatar falls back to ic_default_head; otherwise ImageLoader fetches
			// it into the round image.
			if(list.get(position).getAvatar() != null&&!list.get(position).getAvatar().equals("")) {
				imageLoader.displayImage(list.get(position).getAvatar(), holder.iv_other_chat, options);
			}
			
			else {
				holder.iv_other_chat.setImageResource(R.drawable.ic_default_head);
			}
			holder.tv_other_chat_info.setText(list.get(position).getContent());
		}
		else {

			// The user's own messages take the mirrored path, with the same isfabu and avatar
			// rules applied to the myself views.
			holder.ll_chat_myself.setVisibility(View.VISIBLE);
			holder.ll_chat_other.setVisibility(View.GONE);
			
			if (list.get(position).getIsfabu()==0) {
				holder.tv_myself_isfabu.setVisibility(View.GONE);
			}else {
				holder.tv_myself_isfabu.setVisibility(View.VISIBLE);
			}
			
			if(list.get(position).getAvatar() != null&&!list.get(position).getAvatar().equals("")) {
				imageLoader.displayImage(list.get(position).getAvatar(), holder.iv_myself_chat, options);
			}
			else {
				holder.iv_myself_chat.setImageResource(R.drawable.ic_default_head);
			}
			holder.tv_myself_chat_info.setText(list.get(position).getContent());
			
		}
		
		
		
		return convertView;
	}
	private ViewHolder holder;
	private static class ViewHolder {
		TextView tv_chat_time;
		LinearLayout ll_chat_other;
		RoundImageView iv_other_chat;
		TextView tv_other_chat_info;
		LinearLayout ll_chat_myself;
		TextView tv_myself_chat_info;
		RoundImageView iv_myself_chat;
		TextView tv_other_isfabu;
		TextView tv_myself_isfabu;
	}
}
