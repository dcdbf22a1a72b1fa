/*
 * Shows list rows of cover, title and address, read from maps keyed cover, title and address. Rows
 * are recycled through a ViewHolder held in each view's tag. Covers load through the shared
 * ImageLoader with the list options from MyOptions.
 */
package me.dradetec.www.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.tool.MyOptions;

/**
 * "我要买"列表：商家红包的封面、名称和地址（键cover、title、address）
 */
public class TradeMaiViewAdapter extends BaseAdapter {

	private List<HashMap<String, Object>> list;
	private Context context;
	/**
	 * Scratch reference for the current getView call; each row's own holder is in its tag.
	 */
	private ViewHolder holder;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();

	public TradeMaiViewAdapter(Context context, List<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_trademai_item, null);
			holder.iv_trademai = (ImageView) convertView
					.findViewById(R.id.iv_trademai);
			holder.tv_trademai_title = (TextView) convertView
					.findViewById(R.id.tv_trademai_title);
			holder.tv_trademai_address = (TextView) convertView
					.findViewById(R.id.tv_trademai_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> map = list.get(position);
		// title and address must be present and non-null, since toString is called on them.
		holder.tv_trademai_title.setText(map.get("title").toString());
		holder.tv_trademai_address.setText(map.get("address").toString());
		// 没有封面时显示默认图
		if (map.get("cover") != null && !map.get("cover").equals("")) {
			imageLoader.displayImage(map.get("cover").toString(), holder.iv_trademai, options);
		} else {
			holder.iv_trademai.setImageResource(R.drawable.ic_business);
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView iv_trademai;
		TextView tv_trademai_title;
		TextView tv_trademai_address;
	}
}
