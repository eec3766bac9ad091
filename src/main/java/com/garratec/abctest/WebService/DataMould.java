/*
 * Groups the app's plain data holders as static nested classes: bookmarks with page position and
 * English/Chinese text, product plans, product orders with status codes, update info and chat
 * lines. Only Orders carries behaviour: it implements ksoap2's KvmSerializable, so the SOAP
 * serializer reads and writes it by numeric index instead of by field name. For that class,
 * getPropertyInfo gives each index its wire name and type, getProperty reads the value and
 * setProperty writes it back, so all three switches must keep the same index-to-field order.
 */
package com.garratec.abctest.WebService;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class DataMould {
	public static class BookMark {
		public int page = 0;
		public int site = 0;
		public int left = 0;
		public int top = 0;
		public int right = 0;
		public int bottom = 0;
		public String soundMark = "";
		public String eng = "";				//英语部分内容
		public String chn = "";				//对应中文
		public String memo = "";
	}
	public static class products{
		public String type1 = "";//经基础版,直通车
		public String type2 = "";//直通车1：12个月
		public String product_id = "";
		public String product_name = "";
		public String tag = "";//1-不启用点读	2-启用点读
		public String aging = "";
		public String aging_unit = "";
		public int price = 0;
		public int reference_price = 0;
		public String price_unit = "";
		public String gift = "";
		public String gift_qty = "";
		public String memo = "";
	}
	public static class product_order{
		public String identID = "";//设备号	6-APP忽略
		public String order = "";//订单号		6-APP自动生成
		public String start_time = "";//生效日期		6-IN／B：确认后自动填写
		public String end_time = "";//结束日期		6-APP忽略／B：确认后自动填写
		public String product_id = "";//套餐代码	6-必填
		public String product_name = "";//套餐名称 6-必填
		public int price = 0;//原价			6-如有自动填写
		public String payType = "";//支付类型		6-1-AP/2-WP/3-CC/4-BP
		public String payAccount = "";//支付账号	6-选填(信用卡等)
		public String transactionID = "";//交易编号
		public String transactionType = "";//交易类型
		public String status = "";//状态		6-1-保存/2-待审核/3-拒绝/4-审核流转/5-已确认
		public String gift = "";//赠送内容 6-套餐含赠送默认，也可自己填
		public String gift_qty = "";//礼品量 6
		public String memo = "";//备注 6
		public String date = "";//日期	6-提交订单日期
	}
	/**
	 * Exposes nine properties at indexes 0 to 8, in declaration order: order, bookID, bookName,
	 * price, payType, payAccount, date, identID, press.
	 */
	public static class Orders implements KvmSerializable {
		public String order = "";//订单号
		public String bookID = "";
		public String bookName = "";
		public int price = 0;//原价
		public String payType = "";//1-AP/2-WP/3-CC
		public String payAccount = "";//支付账号
		public String date = "";//日期
		public String identID = "";//设备号
		public String press = "";//出版社
		/**
		 * Returns the field for the index as is, so a null string stays null; price is boxed to an
		 * Integer, and any index outside 0 to 8 gives null.
		 */
		@Override
		public Object getProperty(int index) {
			Object object=null;
			switch (index) {
			case 0:
				if(order == null) object = null;
				else object=order;
				break;
			case 1:
				if(bookID == null) object = null;
				else object=bookID;
				break;
			case 2:
				if(bookName == null) object = null;
				else object=bookName;
				break;
			case 3:
				object=price;
				break;
			case 4:
				if(payType == null) object = null;
				else object=payType;
				break;
			case 5:
				if(payAccount == null) object = null;
				else object=payAccount;
				break;
			case 6:
				if(date == null) object = null;
				else object=date;
				break;
			case 7:
				if(identID == null) object = null;
				else object=identID;
				break;
			case 8:
				if(press == null) object = null;
				else object=press;
				break;
			default:
				break;
			}
			return object;
		}
		/**
		 * Counts fields by reflection, so the nine fields declared here give 9, matching indexes 0
		 * to 8; any field added must also get a case in all three switches or the serializer will
		 * ask for an index they do not handle.
		 */
		@Override
		public int getPropertyCount() {
			return this.getClass().getDeclaredFields().length;
		}
		/**
		 * Fills in the wire name and type for one index; price is the only INTEGER_CLASS entry,
		 * and an unknown index leaves info unchanged.
		 */
		@SuppressWarnings("rawtypes")
		@Override
		public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
			switch (index) {
			case 0:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "order";
				break;
			case 1:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "bookID";
				break;
			case 2:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "bookName";
				break;
			case 3:
				info.type = PropertyInfo.INTEGER_CLASS;
				info.name = "price";
				break;
			case 4:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "payType";
				break;
			case 5:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "payAccount";
				break;
			case 6:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "date";
				break;
			case 7:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "identID";
				break;
			case 8:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "press";
				break;
			default:
				break;
			}
		}
		/**
		 * Each case stores value.toString(), so a null value throws NullPointerException; an
		 * unknown index is ignored.
		 */
		@Override
		public void setProperty(int index, Object value) {
			switch (index) {
			case 0:
				order=value.toString();
				break;
			case 1:
				bookID=value.toString();
				break;
			case 2:
				bookName=value.toString();
				break;
			case 3:
				// Price must arrive as a whole number: "12" sets 12, while "12.5" or an empty
				// string makes parseInt throw NumberFormatException.
				price=Integer.parseInt(value.toString());
				break;
			case 4:
				payType=value.toString();
				break;
			case 5:
				payAccount=value.toString();
				break;
			case 6:
				date=value.toString();
				break;
			case 7:
				identID=value.toString();
				break;
			case 8:
				press=value.toString();
				break;
			default:
				break;
			}
		}
	}
	public static class updata{
		public String netid = "";
		public String name = "";
		public String platform = "";
		public String version = "";
		public String versionName = "";
		public String minSysReq = "";
		public String memo = "";
		public String date = "";
		public String size = "";
		public String record = "";
		public String site = "";
	}
	public static class chat_my{
		public String chatMy = "";
		public int chatMy_lineNo = 0;
		public int micon = 0;
	}
	public static class chat_opposite{
		public String opposite = "";
		public int oicon = 0;
	}
}
