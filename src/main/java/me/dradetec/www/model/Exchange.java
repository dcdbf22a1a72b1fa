/*
 * Parses one exchangeable item from JSON. id, title, price, number and istodollar are required,
 * and a missing one throws JSONException. The other fields fall back to 0, 0.0 or an empty string,
 * so a missing business or goods id reads as 0.
 */
package me.dradetec.www.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可兑换的物品；istodollar为0是商品，否则是银元
 */
public class Exchange {

	private int id;
	private String title;
	private String photourl;
	private int business_id;
	private int goods_id;
	private int price;
	private int number;
	private String shengchangdate;
	private double sale;
	private String address;
	private String danwei;
	private int istodollar;

	public Exchange(JSONObject json) throws JSONException {
		id = json.getInt("id");
		title = json.getString("title");
		photourl = json.optString("photourl");
		business_id = json.optInt("business_id");
		goods_id = json.optInt("goods_id");
		// Whole units only; a fractional price is truncated by getInt.
		price = json.getInt("price");
		number = json.getInt("number");
		shengchangdate = json.optString("shengchangdate");
		// sale is 0 when the key is missing or does not hold a number.
		sale = json.optDouble("sale", 0);
		address = json.optString("address");
		danwei = json.optString("danwei");
		// Any nonzero value marks silver dollars; the value is not limited to 0 and 1.
		istodollar = json.getInt("istodollar");
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPhotourl() {
		return photourl;
	}

	public int getBusiness_id() {
		return business_id;
	}

	public int getGoods_id() {
		return goods_id;
	}

	public int getPrice() {
		return price;
	}

	public int getNumber() {
		return number;
	}

	public String getShengchangdate() {
		return shengchangdate;
	}

	public double getSale() {
		return sale;
	}

	public String getAddress() {
		return address;
	}

	public String getDanwei() {
		return danwei;
	}

	public int getIstodollar() {
		return istodollar;
	}
}
