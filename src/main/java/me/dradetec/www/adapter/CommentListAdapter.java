/*
 * Turns a list of Comment objects into rows showing avatar, nickname, time, rating, text and an
 * optional reply from the business. getView reuses recycled rows through a ViewHolder kept in each
 * row's tag. Every field is therefore set on each call, fallbacks included, so a recycled row
 * never shows the comment it held before. Avatars load through the shared ImageLoader with the
 * list options from MyOptions.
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

import java.text.SimpleDateFormat;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.model.Comment;
import me.dradetec.www.tool.MyOptions;

/**
 * 评论列表Adapter：头像、昵称、时间、评分、内容和商家回复
 */
public class CommentListAdapter extends BaseAdapter {

	private Context context;
	private List<Comment> list;
	/**
	 * Only a scratch reference for the current getView call; each row's own holder lives in its
	 * tag.
	 */
	private ViewHolder holder;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();

	public CommentListAdapter(Context context, List<Comment> list) {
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
			// Inflated without a parent, so the layout_* attributes on the row's root are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_comment_item, null);
			holder.iv_user_avatar = (ImageView) convertView
					.findViewById(R.id.iv_user_avatar);
			holder.tv_user_nick = (TextView) convertView
					.findViewById(R.id.tv_user_nick);
			holder.tv_user_createtime = (TextView) convertView
					.findViewById(R.id.tv_user_createtime);
			holder.tv_user_info = (TextView) convertView
					.findViewById(R.id.tv_user_info);
			holder.tv_user_replayinfo = (TextView) convertView
					.findViewById(R.id.tv_user_replayinfo);
			holder.rb_c_ratingbar = (RatingBar) convertView
					.findViewById(R.id.rb_c_ratingbar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Comment comment = list.get(position);
		// 没有头像时显示默认头像
		if (comment.getAvatar() != null && !comment.getAvatar().equals("")) {
			imageLoader.displayImage(comment.getAvatar(), holder.iv_user_avatar, options);
		} else {
			// Set explicitly so that a recycled row does not keep the previous avatar.
			holder.iv_user_avatar.setImageResource(R.drawable.ic_default_head);
		}
		holder.tv_user_nick.setText(comment.getNickname());
		// Minute precision in the pattern year-month-day hour:minute; a new formatter is made for
		// every row.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		holder.tv_user_createtime.setText(sdf.format(comment.getCreatetime()));
		holder.rb_c_ratingbar.setRating(comment.getStartlevel());
		holder.tv_user_info.setText(comment.getInfo());
		// 商家回复，没有时不显示
		if (comment.getReplayinfo() != null && !comment.getReplayinfo().equals("")) {
			// Prefixed with 商家回复：. Otherwise the view is hidden with GONE, so it takes no space
			// and a recycled row drops the old reply.
			holder.tv_user_replayinfo.setText("商家回复：" + comment.getReplayinfo());
			holder.tv_user_replayinfo.setVisibility(View.VISIBLE);
		} else {
			holder.tv_user_replayinfo.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView iv_user_avatar;
		TextView tv_user_nick;
		TextView tv_user_createtime;
		TextView tv_user_info;
		TextView tv_user_replayinfo;
		RatingBar rb_c_ratingbar;
	}
}
