/*
 * Binds a list of personal messages to rows, each showing the text, a timestamp, a read or unread
 * icon and two buttons. Neither button changes the list itself; each click posts a Message to the
 * Handler supplied by the owner, carrying the row's message id and list index. The owner then acts
 * on the list and refreshes the adapter.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.model.MySelfMessage;

public class MessageViewAdapter extends BaseAdapter {
	private List<MySelfMessage> list;
	private Context context;
	/**
	 * Receives every button click as a Message; the adapter does no deleting or marking itself.
	 */
	private Handler handler;
	public MessageViewAdapter(Context context,List<MySelfMessage> list,Handler handler) {
		this.list = list;
		this.context = context;
		this.handler = handler;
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
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated and its child views are looked up once, then cached in the tag
		// so recycled rows skip findViewById.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_selfmessage_item, null);
			holder.tv_msg_content = (TextView)convertView.findViewById(R.id.tv_msg_content);
			holder.tv_msg_date = (TextView)convertView.findViewById(R.id.tv_msg_date);
			holder.iv_msg_read=(ImageView)convertView.findViewById(R.id.iv_msg_read);
			holder.btn_del_msg=(Button)convertView.findViewById(R.id.btn_del_msg);
			holder.btn_read_msg=(Button)convertView.findViewById(R.id.btn_read_msg);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		holder.tv_msg_content.setText(list.get(position).getInfo());
		// A message with no creation time shows the current moment instead, formatted the same
		// way, for example 2020-01-05 09:03:07.
		if (list.get(position).getCreatetime()!=null) {
			holder.tv_msg_date.setText(sdf.format(list.get(position).getCreatetime()));
		}else {
			holder.tv_msg_date.setText(sdf.format(new Date()));
		}
		
		// Status 1 shows the read icon and 0 the unread icon; any other value leaves whatever
		// background the recycled row already had.
		if (list.get(position).getStatus()==1) {
			holder.iv_msg_read.setBackgroundResource(R.drawable.ic_readed);
		}else if (list.get(position).getStatus()==0) {
			holder.iv_msg_read.setBackgroundResource(R.drawable.ic_notread);
		}
		
		// These finals are captured by the click listeners, so a click reports the row it was
		// bound to, not whatever position the shared holder last held.
		final int index = position;
		final int id = list.get(position).getId();
		holder.btn_del_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message msg=handler.obtainMessage();
				HashMap<String, Integer> mp=new HashMap<String, Integer>();
				mp.put("id", id);
				mp.put("index", index);
				// what=1 marks the delete button; the payload map holds "id" (the message id) and
				// "index" (its position in the list).
				msg.what=1;
				msg.obj=mp;
				handler.sendMessage(msg);
			}
		});

		holder.btn_read_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message msg=handler.obtainMessage();
				HashMap<String, Integer> mp=new HashMap<String, Integer>();
				mp.put("id", id);
				mp.put("index", index);
				// what=2 marks the read button, with the same id/index map as the delete message.
				msg.what=2;
				msg.obj=mp;
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
	
	
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	private ViewHolder holder;
	private static class ViewHolder {
		TextView tv_msg_content;
		TextView tv_msg_date;
		ImageView iv_msg_read;
		Button btn_del_msg;
		Button btn_read_msg;
	}
}
