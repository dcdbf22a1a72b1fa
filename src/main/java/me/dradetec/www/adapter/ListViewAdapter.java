/*
 * Binds Business objects into listview_item rows, reusing each view through a ViewHolder stored as
 * its tag. The address line prefers the street and falls back to the direction. The star level
 * drives both the rating bar and a one-decimal label. Like counts from 10000 up are shown in units
 * of 万. A null totalprice shows 0, and the distance row is filled only when the type given to the
 * constructor is non-zero.
 */
package me.dradetec.www.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.model.Business;
import me.dradetec.www.tool.MyOptions;

/**
 * 列表页面Adapter
 * 
 */
public class ListViewAdapter extends BaseAdapter {

	private List<Business> list;
	private Context context;
	/**
	 * Fixed for the adapter's lifetime; any non-zero value makes every row show its distance.
	 */
	private int type;
	/**
	 * Shared across getView calls; it only refers to the holder of the row being bound.
	 */
	private ViewHolder holder;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();

	public ListViewAdapter(Context c, List<Business> ls, int type) {
		list = ls;
		context = c;
		this.type = type;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate and look up the children once; a recycled view supplies its cached holder
		// through getTag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listview_item, null);
			holder.tv_businessname = (TextView) convertView
					.findViewById(R.id.tv_businessname);
			holder.tv_businessdir = (TextView) convertView
					.findViewById(R.id.tv_businessdir);
			holder.tv_businesscomment = (TextView) convertView
					.findViewById(R.id.tv_businesscomment);
			holder.tv_busniessid = (TextView) convertView
					.findViewById(R.id.tv_busniessid);
			holder.tv_like = (TextView) convertView.findViewById(R.id.tv_like);
			holder.tv_juli = (TextView) convertView.findViewById(R.id.tv_juli);
			holder.iv_item_loc = (ImageView) convertView
					.findViewById(R.id.iv_item_loc);
			holder.iv_list_image = (ImageView) convertView
					.findViewById(R.id.iv_list_image);
			holder.rb_ratingbar = (RatingBar) convertView
					.findViewById(R.id.rb_ratingbar);
			holder.tv_ratingcomment = (TextView) convertView
					.findViewById(R.id.tv_ratingcomment);
			holder.tv_totalprice = (TextView) convertView
					.findViewById(R.id.tv_totalprice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_businessname.setText(list.get(position).getTitle());
		// A null or empty street falls back to the direction text.
		if (list.get(position).getStreet() == null
				|| list.get(position).getStreet().equals("")) {
			holder.tv_businessdir.setText(list.get(position).getDirection());
		} else {
			holder.tv_businessdir.setText(list.get(position).getStreet());
		}
		holder.rb_ratingbar.setRating(list.get(position).getStartlevel());
		// The rating label always has exactly one decimal; for example a level of 4 shows "4.0"
		// and 3.5 shows "3.5".
		DecimalFormat decimalFormat = new DecimalFormat("0.0");
		String p2 = decimalFormat.format(Double.parseDouble(list.get(position)
				.getStartlevel() + ""));
		holder.tv_ratingcomment.setText(p2);
		holder.tv_businesscomment.setText("("
				+ list.get(position).getCommentnum() + "条评价)");
		holder.tv_busniessid.setText(list.get(position).getId() + "");
		// getCover must not be null here; an empty cover shows the placeholder.
		if (list.get(position).getCover().equals("")) {
			holder.iv_list_image.setImageResource(R.drawable.ic_nopic);
		} else {
			imageLoader.displayImage(list.get(position).getCover().toString(),
					holder.iv_list_image, options);
		}
		// For example 12345 likes become 1.2345, formatted as "1.2万", and 15000 becomes "1.5万";
		// 9999 is shown as "9999".
		if (list.get(position).getLikenum() >= 10000) {
			DecimalFormat decimalFormat2 = new DecimalFormat("#0.0");
			String p = decimalFormat2.format(Double
					.parseDouble(list.get(position).getLikenum() / 10000.0 + ""));
			holder.tv_like.setText(p + "万");
		} else {
			holder.tv_like.setText(list.get(position).getLikenum() + "");
		}
		if (list.get(position).getTotalprice() == null) {
			holder.tv_totalprice.setText("0");
		} else {
			// intValue drops any fraction, so 12.9 is shown as "12".
			int totalprice = list.get(position).getTotalprice().intValue();
			holder.tv_totalprice.setText(totalprice + "");
		}
		// getDistance is parsed as text, so it must be numeric; for example "2.345" shows as
		// "2.3Km".
		if (type != 0) {
			DecimalFormat decimalFor = new DecimalFormat("#0.0");
			String p3 = decimalFor.format(Double.parseDouble(list.get(position)
					.getDistance()));
			holder.iv_item_loc.setVisibility(View.VISIBLE);
			holder.tv_juli.setText(p3 + "Km");
			holder.tv_juli.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches each row's child views so rebinding a recycled row needs no repeated lookups.
	 */
	private static class ViewHolder {
		TextView tv_businessname;
		TextView tv_businessdir;
		TextView tv_businesscomment;
		TextView tv_busniessid;
		TextView tv_like;
		TextView tv_juli;
		RatingBar rb_ratingbar;
		TextView tv_ratingcomment;
		ImageView iv_list_image;
		ImageView iv_item_loc;
		TextView tv_totalprice;
	}
}
