/*
 * Holds one business as shown in lists. It is built either empty through setters or from a
 * list-item JSON object. The JSON constructor requires id and title and gives every other field a
 * default when its key is missing.
 */
package me.dradetec.www.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家
 */
public class Business {

	private int id;
	private String title;
	private String street;
	private String direction;
	private float startlevel;
	private int commentnum;
	/**
	 * Starts as "" so an object built with the empty constructor never returns a null cover.
	 */
	private String cover = "";
	private int likenum;
	/**
	 * Boxed so it can be null when the server sends no price; callers must check it before
	 * unboxing.
	 */
	private Double totalprice;
	/** 距离，公里 */
	private String distance;

	public Business() {
	}

	/**
	 * 列表中的商家：{id, title, street, direction, startlevel, commentnum, cover, likenum, totalprice, distance}
	 */
	public Business(JSONObject json) throws JSONException {
		id = json.getInt("id");
		title = json.getString("title");
		// street stays null when absent, unlike direction and cover, which become "".
		street = json.optString("street", null);
		direction = json.optString("direction");
		startlevel = (float) json.optDouble("startlevel", 0);
		commentnum = json.optInt("commentnum");
		cover = json.optString("cover");
		likenum = json.optInt("likenum");
		// isNull is true for a missing key as well as for JSON null, so both cases give null.
		totalprice = json.isNull("totalprice") ? null : json.getDouble("totalprice");
		// Kept as the server's text; "0" when absent.
		distance = json.optString("distance", "0");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStreet() {
		return street;
	}

	public String getDirection() {
		return direction;
	}

	public float getStartlevel() {
		return startlevel;
	}

	public int getCommentnum() {
		return commentnum;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getLikenum() {
		return likenum;
	}

	public Double getTotalprice() {
		return totalprice;
	}

	public String getDistance() {
		return distance;
	}
}
