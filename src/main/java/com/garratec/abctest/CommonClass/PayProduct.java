/*
 * Shows a popup where the user picks one of four product tiers and a payment method, and keeps the
 * current choice in the public setOrderParam for the caller. The constructor builds everything
 * through initView, which fills the labels from products indices 0 to 3 and preselects index 1.
 * Each tier's click listener overwrites the shared mPrice and mGiftQty fields, the visible price,
 * gift and validity texts, and the same eight setOrderParam keys. The two payment rows forward
 * clicks to the caller's listener, which can then read setOrderParam. dismiss clears
 * GlobalApp.payWindows before closing the window.
 */
package com.garratec.abctest.CommonClass;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garratec.abctest.GlobalApp;
import com.garratec.abctest.R;
import com.garratec.abctest.WebService.DataMould;

import java.util.Calendar;
import java.util.List;

public class PayProduct extends PopupWindow {
    /**
     * Held in hundredths and only divided by 100 for display, e.g. a price of 1990 shows as 19.9.
     */
    private int mPrice = 0;//reward价格
    /**
     * Parsed from the product's gift_qty string and shown the same way, divided by 100.
     */
    private int mGiftQty=0;//红包数量
    /**
     * Written under the "gift" key on every selection, so that key never changes between tiers.
     */
    private String Acoin="Acoin";
    private View mView;
    /**
     * The initial setup and every tier listener put the same eight keys, so a new selection fully
     * replaces the previous one and no key from an earlier tier is left behind.
     */
    public ContentValues setOrderParam;
    TextView textView_title1, textView_indate, textView_payHint;
    private TextView textView_price, textView_giftQty;
    /**
     * Set once when the popup is built and reused by every tier listener, so the start of the
     * shown range stays at creation time even if a tier is tapped much later.
     */
    String start_time;

    /**
     * products must hold at least four entries because indices 0 to 3 are read directly; a shorter
     * list throws IndexOutOfBoundsException while building the popup.
     */
    public PayProduct(Context context, List<DataMould.products> products, View.OnClickListener itemsOnClick) {
        super(context);
        initView(context, products, itemsOnClick);
        GlobalApp.playsoundeffect("dialogopen");
    }

    //view与window整合
    private void initView(final Context context, final List<DataMould.products> products, View.OnClickListener itemsOnClick) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the popup's size comes from setWidth and setHeight further down
        // instead.
        mView = layoutInflater.inflate(R.layout.pay_product, null);
        setOrderParam = new ContentValues();
//      设置控件
        LinearLayout pay_ali = (LinearLayout) mView.findViewById(R.id.alipay);//支付方式
        LinearLayout pay_wechat = (LinearLayout) mView.findViewById(R.id.wechat);//支付方式
        LinearLayout reward_0 = (LinearLayout) mView.findViewById(R.id.reward_0);
        LinearLayout reward_1 = (LinearLayout) mView.findViewById(R.id.reward_1);
        LinearLayout reward_2 = (LinearLayout) mView.findViewById(R.id.reward_2);
        LinearLayout reward_3 = (LinearLayout) mView.findViewById(R.id.reward_3);
        TextView textView_reward_0 = (TextView) mView.findViewById(R.id.reward_0text);
        TextView textView_reward_1 = (TextView) mView.findViewById(R.id.reward_1text);
        TextView textView_reward_2 = (TextView) mView.findViewById(R.id.reward_2text);
        TextView textView_reward_3 = (TextView) mView.findViewById(R.id.reward_3text);
        TextView textView_aging_0 = (TextView) mView.findViewById(R.id.aging0);
        TextView textView_aging_1 = (TextView) mView.findViewById(R.id.aging1);
        TextView textView_aging_2 = (TextView) mView.findViewById(R.id.aging2);
        TextView textView_aging_3 = (TextView) mView.findViewById(R.id.aging3);
        textView_title1 = (TextView) mView.findViewById(R.id.pay_product_title1);
        textView_indate = (TextView) mView.findViewById(R.id.pay_product_indate);
        textView_price = (TextView) mView.findViewById(R.id.paytype_price);
        textView_giftQty = (TextView) mView.findViewById(R.id.pay_giftQty);
        textView_payHint = (TextView) mView.findViewById(R.id.payHint);
//      设置初始价格
        Calendar c = Calendar.getInstance();
        start_time = GlobalApp.myDateTimeFormat.format(c.getTime());
        // The opening state mirrors the reward_1 listener, so showing the popup is the same as
        // having tapped tier 1.
        mPrice = products.get(1).price;
        textView_price.setText(String.valueOf((double)mPrice/100));
        // Integer.parseInt throws NumberFormatException if gift_qty is not plain integer text,
        // e.g. empty or "1.5".
        mGiftQty=Integer.parseInt(products.get(1).gift_qty);
        textView_giftQty.setText(String.valueOf((double)mGiftQty/100));
        c = Calendar.getInstance();
        // One month plus one day from now; Calendar clamps the month step, so from Jan 30 in a
        // non-leap year it lands on Feb 28, and the extra day gives Mar 1.
        c.add(Calendar.MONTH, +1);
        c.add(Calendar.DATE, 1);
        String end_time = GlobalApp.myDateTimeFormat.format(c.getTime());
        textView_title1.setText(products.get(1).product_name);
        textView_indate.setText(start_time + "--" + end_time);
        textView_payHint.setText(products.get(1).product_name);
        //准备支付参数
        setOrderParam.put("order", products.get(1).product_id);
        setOrderParam.put("product_id", products.get(1).product_id);
        setOrderParam.put("product_name", products.get(1).product_name);
        setOrderParam.put("price", mPrice);
        setOrderParam.put("start_time", start_time);
        setOrderParam.put("end_time", end_time);
        setOrderParam.put("gift_qty", mGiftQty);
        setOrderParam.put("gift", Acoin);
        // Tier 0 shows only its tag, while tiers 1 to 3 append the price in hundredths, e.g. a
        // price of 990 adds "9.9" after the tag.
        textView_reward_0.setText(products.get(0).tag);
        textView_reward_1.setText(products.get(1).tag + (double)products.get(1).price/100);
        textView_reward_2.setText(products.get(2).tag + (double)products.get(2).price/100);
        textView_reward_3.setText(products.get(3).tag + (double)products.get(3).price/100);
        textView_aging_0.setText(products.get(0).aging);
        textView_aging_1.setText(products.get(1).aging);
        textView_aging_2.setText(products.get(2).aging);
        textView_aging_3.setText(products.get(3).aging);
        reward_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tier 0 keeps the same order keys as the other tiers; only its validity is much
                // shorter.
                mPrice = products.get(0).price;
                mGiftQty=Integer.parseInt(products.get(0).gift_qty);
                textView_giftQty.setText(String.valueOf((double)mGiftQty/100));
                textView_price.setText(String.valueOf((double)mPrice/100));
                Calendar c = Calendar.getInstance();
                // Ends ten minutes after the tap, measured from tap time, while start_time is
                // still the creation time.
                c.add(Calendar.MINUTE, +10);
                String end_time = GlobalApp.myDateTimeFormat.format(c.getTime());
                textView_title1.setText(products.get(0).product_name);
                textView_indate.setText(start_time + "--" + end_time);
                textView_payHint.setText(products.get(0).product_name);
                //准备支付参数
                setOrderParam.put("order", products.get(0).product_id);
                setOrderParam.put("product_id", products.get(0).product_id);
                setOrderParam.put("product_name", products.get(0).product_name);
                setOrderParam.put("price", mPrice);
                setOrderParam.put("start_time", start_time);
                setOrderParam.put("end_time", end_time);
                setOrderParam.put("gift_qty", mGiftQty);
                setOrderParam.put("gift", Acoin);
                GlobalApp.playsoundeffect("didi");
            }
        });
        reward_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrice = products.get(1).price;
                mGiftQty=Integer.parseInt(products.get(1).gift_qty);
                textView_giftQty.setText(String.valueOf((double)mGiftQty/100));
                textView_price.setText(String.valueOf((double)mPrice/100));
                Calendar c = Calendar.getInstance();
                // Same one month plus one day rule as the opening state.
                c.add(Calendar.MONTH, +1);
                c.add(Calendar.DATE, 1);
                String end_time = GlobalApp.myDateTimeFormat.format(c.getTime());
                textView_title1.setText(products.get(1).product_name);
                textView_indate.setText(start_time + "--" + end_time);
                textView_payHint.setText(products.get(1).product_name);
                //准备支付参数
                setOrderParam.put("order", products.get(1).product_id);
                setOrderParam.put("product_id", products.get(1).product_id);
                setOrderParam.put("product_name", products.get(1).product_name);
                setOrderParam.put("price", mPrice);
                setOrderParam.put("start_time", start_time);
                setOrderParam.put("end_time", end_time);
                setOrderParam.put("gift_qty", mGiftQty);
                setOrderParam.put("gift", Acoin);
                GlobalApp.playsoundeffect("didi");
            }
        });
        reward_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrice = products.get(2).price;
                mGiftQty=Integer.parseInt(products.get(2).gift_qty);
                textView_giftQty.setText(String.valueOf((double)mGiftQty/100));
                textView_price.setText(String.valueOf((double)mPrice/100));
                Calendar c = Calendar.getInstance();
                // Three months plus three days from the tap.
                c.add(Calendar.MONTH, +3);
                c.add(Calendar.DATE, 3);
                String end_time = GlobalApp.myDateTimeFormat.format(c.getTime());
                textView_title1.setText(products.get(2).product_name);
                textView_indate.setText(start_time + "--" + end_time);
                textView_payHint.setText(products.get(2).product_name);
                //准备支付参数
                setOrderParam.put("order", products.get(2).product_id);
                setOrderParam.put("product_id", products.get(2).product_id);
                setOrderParam.put("product_name", products.get(2).product_name);
                setOrderParam.put("price", mPrice);
                setOrderParam.put("start_time", start_time);
                setOrderParam.put("end_time", end_time);
                setOrderParam.put("gift_qty", mGiftQty);
                setOrderParam.put("gift", Acoin);
                GlobalApp.playsoundeffect("didi");
            }
        });
        reward_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrice = products.get(3).price;
                mGiftQty=Integer.parseInt(products.get(3).gift_qty);
                textView_giftQty.setText(String.valueOf((double)mGiftQty/100));
                textView_price.setText(String.valueOf((double)mPrice/100));
                Calendar c = Calendar.getInstance();
                // Six months plus six days from the tap.
                c.add(Calendar.MONTH, +6);
                c.add(Calendar.DATE, 6);
                String end_time = GlobalApp.myDateTimeFormat.format(c.getTime());
                textView_title1.setText(products.get(3).product_name);
                textView_indate.setText(start_time + "--" + end_time);
                textView_payHint.setText(products.get(3).product_name);
                //准备支付参数
                setOrderParam.put("order", products.get(3).product_id);
                setOrderParam.put("product_id", products.get(3).product_id);
                setOrderParam.put("product_name", products.get(3).product_name);
                setOrderParam.put("price", mPrice);
                setOrderParam.put("start_time", start_time);
                setOrderParam.put("end_time", end_time);
                setOrderParam.put("gift_qty", mGiftQty);
                setOrderParam.put("gift", Acoin);
                GlobalApp.playsoundeffect("didi");
            }
        });
//        监听
        pay_ali.setOnClickListener(itemsOnClick);
        pay_wechat.setOnClickListener(itemsOnClick);

//        设置弹出窗体的view
        setContentView(mView);
//        设置弹出窗体的宽
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
//        设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
//        设置弹出窗体可点击
        setFocusable(true);
        // Focusable lets the popup take key input such as back; the transparent ColorDrawable set
        // below gives it a non-null background, which PopupWindow needs on older Android versions
        // to close on outside touches.
        setTouchable(true);
//        设置弹出窗体动画效果
        setAnimationStyle(R.style.paypopup);
//        实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0);
//        设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
    }

    /**
     * Clears the shared GlobalApp.payWindows reference before closing, so the global no longer
     * points at a window that has been dismissed.
     */
    @Override
    public void dismiss() {
        if (GlobalApp.payWindows != null)
            GlobalApp.payWindows = null;
        super.dismiss();
    }
}
