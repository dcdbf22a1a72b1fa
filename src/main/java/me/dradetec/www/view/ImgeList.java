/*
 * Runs a tap game on a nine-cell image grid built from an inflated layout. After initialize(), a
 * Handler reruns MyThread every 700 ms. Each run resets the current cell, and play() moves an
 * animation, randomly a bomb or a sprite, to a different random cell and unlocks clicks. The
 * shared click listener scores a tap only on the current cell once its animation has ended. A bomb
 * hit holds the grid for 1.5 s; a sprite hit sends a rob request and reports the result to the
 * caller's handlerGob. detelethread() stops the loop.
 */
package me.dradetec.www.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MD5Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 主页的抢购列表下每一个项
 *
 */
public class ImgeList extends LinearLayout {

	/**
	 * 锁
	 */
	private boolean isClick = false;
	/**
	 * 图片行
	 */
	private ImageView[] array_imge;
	/**
	 * 图片行Id
	 */
	private int[] ImgeId;
	/**
	 * 定时器
	 */
	private Handler handler;

	/**
	 * Caller's handler. After a rob request it receives what=1 with a price map on success, or an
	 * empty -2 message on any failure.
	 */
	private Handler handlerGob;
	/**
	 * 定时任务
	 */
	private MyThread thread;
	/**
	 * 图片位置
	 */
	private int count;

	private MyAnimationDrawable mad = null;
	private MyAnimationDrawable mad_full = null;

	private boolean voiceFlag = true;

	private SoundPool sp;
	private int music;

	private SoundPool sp2;
	private int music2;
	private Context context;

	private LinearLayout ll_full_boom;
	private ImageView iv_full_boom;
	private LinearLayout ll_anminal;
	private boolean isOpen = false;

	/**
	 * Request parameters set by initialize(); they stay -1 until then.
	 */
	private int business_id = -1;
	private int goodsid = -1;
	private int userid = -1;

	private boolean isFirstFullBoom = true;

	/**
	 * 当前动画是否是小精灵（true 小精灵，false 炸弹）
	 */
	private boolean boboFlag = true;

	/**
	 * Set by a bomb hit. The next MyThread run clears it and waits 1500 ms instead of moving.
	 */
	private boolean getBoomFlag = false;

	/**
	 * True from play() until the drawable's onAnimationEnd override clears it. A tap scores only
	 * while it is false, and a scoring tap also clears it.
	 */
	private boolean isEnd;

	public ImgeList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Each pool allows up to 10 streams. sp holds the hit sound and sp2 the miss and bomb
		// sound, each loaded once here and played later by its sample id.
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		music = sp.load(context, R.raw.rob, 1);

		sp2 = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		music2 = sp2.load(context, R.raw.norob, 1);

		LayoutInflater.from(context).inflate(R.layout.grid_imge, this, true);

		iv_full_boom = (ImageView) findViewById(R.id.iv_full_boom);

		ll_full_boom = (LinearLayout) findViewById(R.id.ll_full_boom);
		ll_anminal = (LinearLayout) findViewById(R.id.ll_anminal);

		// Index i in ImgeId and array_imge is the cell number, 0 to 8, used by count and play().
		ImgeId = new int[]{R.id.imge1, R.id.imge2, R.id.imge3, R.id.imge4,
				R.id.imge5, R.id.imge6, R.id.imge7, R.id.imge8, R.id.imge9};
		array_imge = new ImageView[9];
		for (int i = 0; i < ImgeId.length; i++) {
			ImageView imge = ((ImageView) findViewById(ImgeId[i]));
			imge.setOnClickListener(ocl);
			array_imge[i] = imge;
		}
	}

	/**
	 * Index of the last tapped cell, found by matching view ids; if nothing matches, it keeps its
	 * previous value.
	 */
	int id = -1;

	/**
	 * 点击事件
	 */
	OnClickListener ocl = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 去当前的位置
			for (int i = 0; i < ImgeId.length; i++) {
				if (ImgeId[i] == v.getId()) {
					id = i;
					break;
				}
			}

			// 判断点击的位置是否是正确
			if (count == id && !isEnd && !isClick) {

				// Reached only for a tap on the current cell after its animation has ended and
				// before any other tap in this round. Nothing is scored unless isOpen is true.
				if (!boboFlag) {

					if (isOpen) {
						array_imge[count]
								.setBackgroundResource(R.drawable.boom5);

						isEnd = false;

						if (voiceFlag) {
							sp2.play(music2, 1, 1, 0, 0, 1);
						}

						getBoomFlag = true;
					}
				} else {

					if (isOpen) {
						getBoomFlag = false;
						array_imge[count]
								.setBackgroundResource(R.drawable.susliks5);

						isEnd = false;

						if (voiceFlag)
							sp.play(music, 1, 1, 0, 0, 1);

						new AsyncTask<Void, Void, JSONObject>() {
							@Override
							protected JSONObject doInBackground(Void... params) {
								List<NameValuePair> query = new ArrayList<NameValuePair>();
								query.add(new BasicNameValuePair(
										"business_id", business_id + ""));
								query.add(new BasicNameValuePair("goodsid",
										goodsid + ""));
								query.add(new BasicNameValuePair("uid",
										userid + ""));
								// The signature is the MD5 of the three ids joined as decimal
								// text, e.g. ids 3, 12 and 7 hash "3127".
								query.add(new BasicNameValuePair(
										"md5",
										MD5Helper.md5(business_id + ""
												+ goodsid + "" + userid
												+ "")));

								String json = HttpHelper.get(
										"goods/rob", query);
								return HttpResponseHelper
										.operateResponse(json);
							}

							@Override
							protected void onPostExecute(JSONObject json_rob) {
								try {
									// A null result, a code other than 1 and any parse exception
									// all end in the same -2 message.
									if (json_rob == null) {
										handlerGob.sendEmptyMessage(-2);
									} else if (json_rob.getInt("code") == 1) {

										// Both prices are read from the reply's params object.
										HashMap<String, Double> hm = new HashMap<String, Double>();
										hm.put("goods_price", json_rob
												.getJSONObject("params")
												.getDouble("goods_price"));
										hm.put("user_price", json_rob
												.getJSONObject("params")
												.getDouble("user_price"));

										Message msg = handlerGob
												.obtainMessage();
										msg.what = 1;
										msg.obj = hm;
										handlerGob.sendMessage(msg);
									} else {
										handlerGob.sendEmptyMessage(-2);
									}

								} catch (Exception e) {
									handlerGob.sendEmptyMessage(-2);
								}

							}
						}.execute();
					}
				}

			} else {

				// A tap on another cell, a tap that comes too early, or a second tap in one round
				// plays the miss sound.
				if (voiceFlag)
					sp2.play(music2, 1, 1, 0, 0, 1);

			}

			// Every tap, hit or miss, locks clicks until the next MyThread run or play() unlocks
			// them.
			isClick = true;

		}
	};

	public ImgeList(Context context) {
		super(context);
	}

	/**
	 * Call this once the view exists; the first move comes 700 ms later.
	 */
	public void initialize(int business_id, int goodsid, int user_id,
			Handler handlerGob, boolean voiceFlag) {
		this.business_id = business_id;
		this.goodsid = goodsid;
		this.userid = user_id;
		this.handlerGob = handlerGob;
		this.voiceFlag = voiceFlag;
		this.handler = new Handler();
		this.thread = new MyThread();
		handler.postDelayed(thread, 700);
	}

	@SuppressWarnings("deprecation")
	public void detelethread() {
		// thread and handler are created together in initialize(), so a non-null thread means
		// handler is set.
		if (this.thread != null) {
			handler.removeCallbacks(thread);
		}
	}

	/**
	 * 播放
	 * 
	 */
	private void play() {

		Random r = new Random();
		int random = 0;
		// 不能与之前的相同
		while (true) {
			// Draws again until the cell differs from count. Because count starts at 0, the first
			// cell shown is never 0.
			random = r.nextInt(9);
			if (random == count) {
				continue;
			}
			break;
		}

		count = random;

		// 一份动画随机选择导弹和小精灵

		int boboRandom = r.nextInt(2);
		if (boboRandom == 0) {
			boboFlag = false;

			mad = new MyAnimationDrawable(
					(AnimationDrawable) getResources().getDrawable(
							R.anim.boom)) {

				@Override
				void onAnimationEnd() {
					isEnd = false;
				}
			};

		} else {
			boboFlag = true;
			mad = new MyAnimationDrawable(
					(AnimationDrawable) getResources().getDrawable(R.anim.imge)) {

				@Override
				void onAnimationEnd() {
					isEnd = false;
				}
			};
		}

		array_imge[count].setBackgroundDrawable(mad);

		// 开始播放
		mad.start();

		isEnd = true;

		// 开锁
		isClick = false;
	}

	public boolean isVoiceFlag() {
		return voiceFlag;
	}

	public void setVoiceFlag(boolean voiceFlag) {
		this.voiceFlag = voiceFlag;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	private class MyThread implements Runnable {

		@Override
		public void run() {

			if (isClick) {
				// 不点击
				isClick = false;
			}

			// After a bomb hit, the bomb stays on its cell for one 1500 ms wait, and the run after
			// that moves as usual.
			if (getBoomFlag) {
				getBoomFlag = false;

				// 炸弹停留1.5秒后再移动
				handler.postDelayed(thread, 1500);
			} else {

				// Puts the resting image back on the cell being left before play() picks the next
				// one.
				array_imge[count]
						.setBackgroundResource(R.drawable.susliks0);

				ImgeList.this.play();
				// 700ms自动移动一次
				handler.postDelayed(thread, 700);
			}
		}
	}
}
