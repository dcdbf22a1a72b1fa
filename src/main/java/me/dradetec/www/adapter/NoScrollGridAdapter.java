/*
 * Adapts a list of Business objects to grid cells that show a cover image and a title. Cells are
 * recycled through a ViewHolder stored in each view's tag. Covers load asynchronously through the
 * shared ImageLoader with the list options from MyOptions.
 */
package me.dradetec.www.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.dradetec.R;
import me.dradetec.www.model.Business;
import me.dradetec.www.tool.MyOptions;

/**
 * 商家网格：封面和名称
 */
public class NoScrollGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Business> list;
	/**
	 * Scratch reference for the current getView call; each cell's own holder is in its tag.
	 */
	private ViewHolder holder;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();

	public NoScrollGridAdapter(Context context, ArrayList<Business> list) {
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
					R.layout.activty_gridview_item, null);
			holder.ll_gv_item = (LinearLayout) convertView
					.findViewById(R.id.ll_gv_item);
			holder.iv_gv_item = (ImageView) convertView
					.findViewById(R.id.iv_gv_item);
			holder.tv_gv_item = (TextView) convertView
					.findViewById(R.id.tv_gv_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 没有封面时显示默认图
		if (list.get(position).getCover().equals("")) {
			holder.iv_gv_item.setImageResource(R.drawable.ic_nopic);
		} else {
			imageLoader.displayImage(list.get(position).getCover(),
					holder.iv_gv_item, options);
		}
		holder.tv_gv_item.setText(list.get(position).getTitle());
		return convertView;
	}

	private static class ViewHolder {
		LinearLayout ll_gv_item;
		ImageView iv_gv_item;
		TextView tv_gv_item;
	}
}
