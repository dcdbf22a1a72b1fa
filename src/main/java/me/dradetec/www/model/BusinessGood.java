package me.dradetec.www.model;

/**
 * 商家的红包商品
 */
public class BusinessGood {
}
