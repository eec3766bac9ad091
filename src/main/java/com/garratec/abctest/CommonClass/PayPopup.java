/*
 * Pop-up payment sheet showing a book's name, press, price and gift quantity from a ContentValues,
 * with two payment-option rows that both report to the caller's click listener. Amounts arrive as
 * integers in hundredths and are shown divided by 100. The hint line is chosen from the caller's
 * class name, and closing the popup clears GlobalApp.payWindows.
 */
package com.garratec.abctest.CommonClass;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garratec.abctest.GlobalApp;
import com.garratec.abctest.R;

public class PayPopup extends PopupWindow {
    private View mView;
    private TextView price,giftQty;
    private int mPrice=0;
    private int mGiftQty=0;
    int bookPrice=0;
    int bookGiftQty=0;
    /**
     * Kept public so a click listener holding the popup can read the purchase parameters back.
     */
    public ContentValues mParam;
    private String Acoin = "Acoin";
    public PayPopup(Context context, ContentValues param,View.OnClickListener payOnClickListener){
        super(context);
        initView(context,param,payOnClickListener);
    }
    private void initView(final Context context, ContentValues param, View.OnClickListener itemsOnClick){
        // Everything is built here from the constructor's arguments; the window is given its
        // content view, size, focus and animation only after the views are filled.
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.paytype, null);
        mParam = param;
        LinearLayout pay_ali = mView.findViewById(R.id.alipay);
        LinearLayout pay_wechat = mView.findViewById(R.id.wechat);

        TextView bookName = mView.findViewById(R.id.paytype_bookName);
        TextView press = mView.findViewById(R.id.paytype_press);
        price = mView.findViewById(R.id.paytype_price);
        giftQty = mView.findViewById(R.id.pay_giftQty);
        TextView payHint = mView.findViewById(R.id.payHint);

        bookName.setText(param.getAsString("bookName"));
        // getAsInteger returns null when a key is missing or not convertible, and unboxing null
        // into an int throws, so "price" and "giftQty" must be present.
        mPrice = param.getAsInteger("price");
        // Shown as a double, e.g. 1990 becomes "19.9" and 2000 becomes "20.0".
        price.setText(String.valueOf((double)mPrice/100));

        press.setText(param.getAsString("press"));
        mGiftQty = param.getAsInteger("giftQty");
        giftQty.setText(String.valueOf((double)mGiftQty/100));
        bookPrice = mPrice;
        bookGiftQty = mGiftQty;

        // Matched against the runtime class name of the Context passed in, so it must be the
        // Activity; for any other class the hint keeps the layout's visibility and text.
        if(context.getClass().getName().contains("Bookstore")) {
            payHint.setVisibility(View.VISIBLE);
            payHint.setText("支付完成后 请下载课本然后打开使用");
        }else if(context.getClass().getName().contains("MainActivity")){
            payHint.setVisibility(View.VISIBLE);
            payHint.setText("付款后课本自动转为为正版可使用更多内容");
        }

        //设置按钮监听
        pay_ali.setOnClickListener(itemsOnClick);
        pay_wechat.setOnClickListener(itemsOnClick);

        //设置弹出窗体的View
        this.setContentView(mView);
        //设置弹出窗体的宽
        this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体的高
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        this.setFocusable(true);
        // Focus together with the transparent background below lets the popup take touches and key
        // events away from the window beneath it.
        this.setTouchable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.paypopup);
        //实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0x000000);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
    }
    @Override
    public void dismiss() {
        // Clears the shared GlobalApp.payWindows reference whenever this popup closes, whether the
        // user or code closes it.
        if(GlobalApp.payWindows!=null) {
            GlobalApp.payWindows = null;
        }
        super.dismiss();
    }
}
