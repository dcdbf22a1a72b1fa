/*
 * Parses one business comment from JSON. nickname, info and createtime are required, and a missing
 * one throws JSONException; the avatar and the reply default to an empty string.
 */
package me.dradetec.www.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家评论：{uid, avatar, nickname, business_id, startlevel, info, createtime(毫秒), replayinfo(商家回复，可无)}
 */
public class Comment {

	private String avatar;
	private String nickname;
	private float startlevel;
	private String info;
	private Date createtime;
	private String replayinfo;

	public Comment(JSONObject json) throws JSONException {
		avatar = json.optString("avatar");
		nickname = json.getString("nickname");
		// 0 when the rating is missing or not a number.
		startlevel = (float) json.optDouble("startlevel", 0);
		info = json.getString("info");
		createtime = new Date(json.getLong("createtime"));
		// "" when the business has not replied, so this field is never null.
		replayinfo = json.optString("replayinfo");
	}

	public String getAvatar() {
		return avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public float getStartlevel() {
		return startlevel;
	}

	public String getInfo() {
		return info;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public String getReplayinfo() {
		return replayinfo;
	}
}
