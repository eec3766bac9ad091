/*
 * Plain data record for one book: metadata strings, cover and reading page positions, where its
 * index block sits in the book file, pricing, sales and gift counts, with no behaviour of its own.
 */
package com.garratec.abctest.WebService;

import android.graphics.Bitmap;

public class BookMould {
	public long tagID = 0;
	public String tagStatus = "";
	public String netid = "";
	public String booktype = "";
	public String name = "";
	public String press = "";					//	出版社
	public String edition = "";				//	版次
	public String description = "";
	public String ABCedition = "";					//	ABC版
	public String file = "";
	/**
	 * Only this bitmap starts null; every string starts empty and every number zero, so unset
	 * fields read as blank rather than null.
	 */
	public Bitmap bookIcon = null;
	public String bookIconname = "";
	public int pagestart = 0;				//封面起始位置
	public int readstart = 0;
	public int pageEnd = 0;
	public int readEnd = 0;
	public int f2 = 0;				//索引库在课本文件中的位置
	public int f3 = 0;				//索引库长度
	public String btype = "";
	public String bookfilesize = "";
	public String features = "";
	public int price = 0;
	public int originalprice = 0;			//原始出售价
	public String addtime = "";
	public boolean payed = false;
	public int salesQT = 0;
	public String addition = "";
	public String amount = "";
	public String gift = "";
	public int giftQty = 0;
	public String featuresDES = "";
}
