package com.garratec.abctest.WebService;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds the widgets that show one book; most names match the BookMould fields they display. Every
 * reference stays null until a view is assigned.
 */
public class BookTypeMould {
	public TextView btype;		//book type;
	public ImageView bookImageIcon;
	public TextView name;		//book name;
	public TextView description;
	public TextView press;		//出版社
	public TextView ABCedition;	//ABC版
	public TextView file;		//文件
	public TextView features;	//feature
	public TextView featuresDES;//feature details;
	public TextView price;		//現售價
	public TextView originalprice;//原始出售價格
	public TextView salesQT;	//銷量
	public TextView giftQty;	//赠送书本
	public TextView isnew;		//新书
	public ProgressBar progressBar_dl;
	public Button bookTrial;	//添加到我的书架
	public ImageButton Bbookdelete;	//刪除书本;
	public Button BdownloadLink;//下载
}
