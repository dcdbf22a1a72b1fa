/*
 * Fixed lookup tables of business categories and sort modes; each id sits at the same index as its
 * label.
 */
package me.dradetec;

/**
 * 商家分类与排序方式；CATEGORY与CATEGORYID、SORT与SORTID按下标一一对应
 */
public class Globel {

	public static int[] CATEGORYID = { 1, 2, 3, 4, 5, 6 };
	public static String[] CATEGORY = { "美食", "房产", "汽车", "装修", "家电", "本地" };

	public static int[] SORTID = { 1, 2, 3 };
	public static String[] SORT = { "按距离排序", "按人气排序", "按评分排序" };
}
