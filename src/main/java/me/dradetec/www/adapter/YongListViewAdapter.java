/*
 * Binds string-keyed maps into rows of a list whose entries each show a business title, a status
 * label, a price with two decimals, and a cover image. Rows are reused through a ViewHolder kept
 * in each view's tag, so child views are looked up only when a row is first inflated. Each map
 * needs "title", "status" and "price" entries whose text is usable as shown, and "cover" is
 * optional.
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

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.tool.MyOptions;

public class YongListViewAdapter extends BaseAdapter{
	/**
	 * Kept by reference; getCount reads the caller's list on every call.
	 */
	private List<HashMap<String, Object>> list;
	private Context context;
	private ViewHolder holder;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder { 
		TextView tv_yong_businessname;
		TextView tv_yong_status;
		TextView tv_yong_price;
		ImageView iv_yong_image;
	}
	
	public YongListViewAdapter(Context context,List<HashMap<String, Object>> list){
		this.list=list;
		this.context=context;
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
	
	public View getView(int position, View convertView, ViewGroup parent) { 
		if (convertView == null) {
			holder = new ViewHolder(); 
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_yong_item, null);
			holder.tv_yong_businessname = (TextView) convertView.findViewById(R.id.tv_yong_businessname);
			holder.tv_yong_status = (TextView) convertView.findViewById(R.id.tv_yong_status);
			holder.tv_yong_price = (TextView) convertView.findViewById(R.id.tv_yong_price);
			holder.iv_yong_image = (ImageView) convertView.findViewById(R.id.iv_yong_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_yong_businessname.setText(list.get(position).get("title").toString());
		// The status is read through its text, so a stored "1" or Integer 1 both work; text that
		// is not an integer throws NumberFormatException.
		int status = Integer.parseInt(list.get(position).get("status").toString());
		// Only status values 0, 1 and 2 are mapped to labels.
		if(status==0){
			holder.tv_yong_status.setText("已支付商家未确认");
		}else if(status==1){
			holder.tv_yong_status.setText("消费成功");
		}else if(status==2){
			holder.tv_yong_status.setText("已过期");
		}
		DecimalFormat absdf2 = new DecimalFormat("#0.00");
		// For example, a price of "12.5" is shown as "12.50", and unlike TradeGoodsViewAdapter no
		// suffix is appended.
		holder.tv_yong_price.setText(absdf2.format(Double.parseDouble(list.get(position).get("price").toString())));
		// The cover is compared through its toString form, so any value whose text is empty gets
		// the placeholder, which also replaces an image from the row's earlier position.
		if(list.get(position).get("cover")!=null&&!list.get(position).get("cover").toString().equals("")){
			imageLoader.displayImage(list.get(position).get("cover").toString(),holder.iv_yong_image,options);
		}else{
			holder.iv_yong_image.setImageResource(R.drawable.ic_nopic);
		}
		return convertView;
	}

}
