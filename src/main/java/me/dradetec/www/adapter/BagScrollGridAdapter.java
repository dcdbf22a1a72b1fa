/*
 * Fills grid cells from a list of Exchange objects and inflates a new cell for every position, so
 * recycled views are never reused. A cell whose istodollar is 0 loads the item's photo URL through
 * the shared image loader. Any other value sets a fixed drawable as the image view's background.
 * Title, the price with a fixed suffix, and "/" plus the unit fill the three text views.
 */
package me.dradetec.www.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.dradetec.R;
import me.dradetec.www.model.Exchange;
import me.dradetec.www.tool.MyOptions;

public class BagScrollGridAdapter extends BaseAdapter {

	private ArrayList<Exchange> exchangeList;
	private Context ctx;

	public BagScrollGridAdapter(Context ctx, ArrayList<Exchange> exchangeList) {
		this.ctx = ctx;
		this.exchangeList = exchangeList;
	}

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();

	@Override
	public int getCount() {
		// A null list counts as zero cells, so the grid stays empty instead of throwing.
		return exchangeList == null ? 0 : exchangeList.size();
	}

	@Override
	public Object getItem(int position) {
		return exchangeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used here; each call inflates a fresh cell.
		View view = View.inflate(ctx, R.layout.activity_mybag_item, null);
		// The non-zero branch sets a background resource rather than an image source.
		if (exchangeList.get(position).getIstodollar() == 0) {
			ImageView imageView = (ImageView) view
					.findViewById(R.id.iv_bag_item);
			imageLoader.displayImage(exchangeList.get(position).getPhotourl(),
					imageView, options);
		} else {
			((ImageView) view.findViewById(R.id.iv_bag_item))
					.setBackgroundResource(R.drawable.ic_yinyuan);
		}
		TextView titleView = (TextView) view.findViewById(R.id.tv_bag_item);
		titleView.setText(exchangeList.get(position).getTitle());
		TextView priceView = (TextView) view
				.findViewById(R.id.tv_bag_item_price);
		// The price is joined to the suffix by string concatenation, so a price of 20 shows as
		// "20枚".
		priceView.setText(exchangeList.get(position).getPrice() + "枚");
		TextView danweiView = (TextView) view
				.findViewById(R.id.tv_bag_item_danwei);
		danweiView.setText("/" + exchangeList.get(position).getDanwei());
		return view;
	}

}
