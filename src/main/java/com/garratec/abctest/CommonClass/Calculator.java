/*
 * Pop-up calculator whose result is used to jump to a page of a PageWidget. Digit keys build the
 * current number in editText1 while textView1 echoes the whole expression. Each operator key
 * pushes the current number onto value_list and an operator code (0 +, 1 −, 2 ×, 3 ÷) onto
 * operator_list. "=" folds the lists strictly left to right, with no precedence. The page key
 * rounds the field to an int and, if it lies inside the bounds, turns to half that number and
 * closes the popup.
 */
package com.garratec.abctest.CommonClass;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garratec.abctest.GlobalApp;
import com.garratec.abctest.PageWidget;
import com.garratec.abctest.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Calculator extends PopupWindow implements View.OnClickListener {
    private View view;
    private EditText editText1;
    private TextView textView1;
    /**
     * Paired with operator_list: operator i combines the running total with value i+1, so once "="
     * adds the last operand there is one more value than operators.
     */
    private List<Double> value_list = new ArrayList<Double>();
    private List<Integer> operator_list = new ArrayList<Integer>();
    /**
     * An operator flag or result_flag means the next digit must start a new number;
     * can_operate_flag is true only while a number has been typed since the last operator, which
     * also stops two operators in a row.
     */
    private boolean add_flag=false,minus_flag=false,multi_flag=false,div_flag=false,result_flag=false,can_operate_flag=false;
    private PageWidget page;
    private int page_max,page_min;
    private Context context_parent;
    public Calculator(final Context context,int _page_min, int _page_max,PageWidget _page) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.calculator, null);
        setContentView(view); //如果没这一行，系统不知道这个popupwindow的contentview是谁

        context_parent =context;
        page = _page;

        view.findViewById(R.id.bt_0).setOnClickListener(this);
        view.findViewById(R.id.bt_1).setOnClickListener(this);
        view.findViewById(R.id.bt_2).setOnClickListener(this);
        view.findViewById(R.id.bt_3).setOnClickListener(this);
        view.findViewById(R.id.bt_4).setOnClickListener(this);
        view.findViewById(R.id.bt_5).setOnClickListener(this);
        view.findViewById(R.id.bt_6).setOnClickListener(this);
        view.findViewById(R.id.bt_7).setOnClickListener(this);
        view.findViewById(R.id.bt_8).setOnClickListener(this);
        view.findViewById(R.id.bt_9).setOnClickListener(this);
        view.findViewById(R.id.bt_point).setOnClickListener(this);
        view.findViewById(R.id.bt_ce).setOnClickListener(this);
        view.findViewById(R.id.bt_plus).setOnClickListener(this);
        view.findViewById(R.id.bt_minus).setOnClickListener(this);
        view.findViewById(R.id.bt_multi).setOnClickListener(this);
        view.findViewById(R.id.bt_div).setOnClickListener(this);
        view.findViewById(R.id.bt_result).setOnClickListener(this);
        view.findViewById(R.id.bt_page).setOnClickListener(this);

        textView1 = (TextView)view.findViewById(R.id.textView1);
        editText1 = (EditText)view.findViewById(R.id.editText1);

        // Bounds are checked against doubled page numbers, e.g. _page_max 50 lets the user enter
        // up to 100.
        page_max = _page_max*2; //页号按双页码设置
        page_min = _page_min;
        // The hint reads e.g. "1<page<100", while TurnPage accepts both bounds themselves.
        textView1.setHint(page_min+"<page<"+page_max); //计算器范围提示设置
        textView1.setMovementMethod(ScrollingMovementMethod.getInstance());
        setFocusable(true); // 设置PopupWindow可获得焦点
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);//设置弹出窗体的宽
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);//设置弹出窗体的高
        setAnimationStyle(R.style.paypopup);//设置显示隐藏动画
        // Colour 0x000000 has alpha zero, so the popup's background is fully transparent.
        ColorDrawable dw = new ColorDrawable(0x000000); //去除PopupWindow控件周围背景图的关键
        setBackgroundDrawable(dw);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_0:
                num_down("0");
                break;
            case R.id.bt_1:
                num_down("1");
                break;
            case R.id.bt_2:
                num_down("2");
                break;
            case R.id.bt_3:
                num_down("3");
                break;
            case R.id.bt_4:
                num_down("4");
                break;
            case R.id.bt_5:
                num_down("5");
                break;
            case R.id.bt_6:
                num_down("6");
                break;
            case R.id.bt_7:
                num_down("7");
                break;
            case R.id.bt_8:
                num_down("8");
                break;
            case R.id.bt_9:
                num_down("9");
                break;
            case R.id.bt_point:
                num_down(".");
                break;
            case R.id.bt_ce:
                // CE drops pending operands and operators, every flag and both displays, returning
                // to the initial state.
                operator_list.clear();
                value_list.clear();
                add_flag = false;minus_flag=false;multi_flag=false;div_flag=false;result_flag=false;can_operate_flag=false;
                editText1.setText("");
                textView1.setText("");
                break;
            case R.id.bt_plus:
                // Accepted only right after a number, and not when the field is a lone "." that
                // parseDouble would reject. After "=" the field still holds the total and
                // can_operate_flag stays true, so 2+3= then + continues from 5.0.
                if (!add_flag && can_operate_flag&&!editText1.getText().toString().equals(".")) {
                    result_flag = false;
                    value_list.add(Double.parseDouble(editText1.getText().toString())); //保存操作官符前面的数字
                    operator_list.add(0);
                    textView1.setText(textView1.getText() + "+");
                    add_flag = true;
                    can_operate_flag = false;
                }
                break;
            case R.id.bt_minus:
                if (!minus_flag && can_operate_flag&&!editText1.getText().toString().equals(".")) {
                    result_flag = false;
                    value_list.add(Double.parseDouble(editText1.getText().toString())); //保存操作官符前面的数字
                    operator_list.add(1);
                    textView1.setText(textView1.getText() + "-");
                    minus_flag = true;
                    can_operate_flag = false;
                }
                break;
            case R.id.bt_multi:
                if (!multi_flag && can_operate_flag&&!editText1.getText().toString().equals(".")) {
                    result_flag = false;
                    value_list.add(Double.parseDouble(editText1.getText().toString())); //保存操作官符前面的数字
                    operator_list.add(2);
                    // Wrapping in parentheses shows the left-to-right order, e.g. "2+3" becomes
                    // "(2+3)×".
                    textView1.setText("(" + textView1.getText() + ")×");
                    multi_flag = true;
                    can_operate_flag = false;
                }
                break;
            case R.id.bt_div:
                if (!div_flag && can_operate_flag&&!editText1.getText().toString().equals(".")) {
                    result_flag = false;
                    value_list.add(Double.parseDouble(editText1.getText().toString())); //保存操作官符前面的数字
                    operator_list.add(3);
                    textView1.setText("(" + textView1.getText() + ")÷");
                    div_flag = true;
                    can_operate_flag = false;
                }
                break;
            case R.id.bt_result:
                // Needs at least one pending operator and a freshly typed operand after it.
                if(value_list.size()>0 && operator_list.size()>0 && can_operate_flag&&!editText1.getText().toString().equals(".")) {
                    value_list.add(Double.parseDouble(editText1.getText().toString())); //保存操作官符后面的数字

                    // Left-to-right fold: 2+3×4 gives values [2,3,4] and codes [0,2], so (2+3)×4 =
                    // 20, not 14.
                    double total = value_list.get(0);
                    for (int i = 0; i < operator_list.size(); i++) {
                        switch (operator_list.get(i)) {
                            case 0:
                                total += value_list.get(i + 1);
                                break;
                            case 1:
                                total -= value_list.get(i + 1);
                                break;
                            case 2:
                                total *= value_list.get(i + 1);
                                break;
                            case 3:
                                // Doubles do not throw on division by zero: 5÷0 gives Infinity and
                                // 0÷0 gives NaN.
                                total /= value_list.get(i + 1);
                                break;
                            default:
                                break;
                        }
                    }
                    DecimalFormat df = new DecimalFormat("#.#####");
                    df.setRoundingMode(RoundingMode.DOWN); //显示结果按向下取整原则
                    // The field keeps Double's full text while the expression line shows the
                    // truncated form, e.g. 10÷3 puts "3.3333333333333335" in the field and
                    // "=3.33333" on the line.
                    editText1.setText(""+total);
                    textView1.setText(textView1.getText() + "=" + df.format(total));
                    operator_list.clear();
                    value_list.clear();
                    // Lists are emptied, but the total stays in the field as the first operand of
                    // any following operator.
                    result_flag = true;
                }
                break;
            case R.id.bt_page:
                //把计算结果作为页码跳转
                if(editText1.getText().toString().isEmpty() || editText1.getText().toString().equals(".")){
                    GlobalApp.makeshow(context_parent, "要先输入或算出页面");
                }else {
                    DecimalFormat df = new DecimalFormat("#"); //取整数位
                    // HALF_DOWN rounds 12.5 to 12 and 12.6 to 13; an empty or "." field was
                    // already rejected above.
                    df.setRoundingMode(RoundingMode.HALF_DOWN); //页码按五舍六入取整
                    try {
                        int newPage = Integer.parseInt(df.format(Double.parseDouble(editText1.getText().toString())));
                        TurnPage(page_max,page_min,newPage);
                    } catch (NumberFormatException e) {
                        // Infinity, NaN or a result beyond int is no page either.
                        GlobalApp.makeshow(context_parent, editText1.getText()+" 超出页码范围 "+page_min+"至"+page_max);
                    }
                }
                break;
        }
    }
    /**
     * After an operator only the field is cleared; after "=" the expression line is cleared too,
     * so a digit starts a fresh calculation.
     */
    private void num_down(String num){
        if(add_flag||minus_flag||multi_flag||div_flag||result_flag){
            if(result_flag) textView1.setText("");
            editText1.setText("");
            add_flag=false;minus_flag=false;multi_flag=false;div_flag=false;result_flag=false;
        }
        // A decimal point is accepted once per number; it may come first, leaving "." alone, which
        // the operator and page guards refuse.
        if(!num.equals(".") || (num.equals(".") && editText1.getText().toString().indexOf(".")<0)) {
            editText1.setText(editText1.getText() + num);
            textView1.setText(textView1.getText() + num);
            can_operate_flag = true;
        }
    }
    protected void TurnPage(int maxpage,int minpage,int currentposition){
        // Both bounds are inclusive; an out-of-range number shows a message and leaves the popup
        // open.
        if ((currentposition > maxpage) || (currentposition < minpage)){
            GlobalApp.makeshow(context_parent, currentposition+" 超出页码范围 "+minpage+"至"+maxpage);
        }else {
            // Two page numbers map to one spread, e.g. 36 and 37 both give 18, which is passed to
            // page_turning_position.
            int turnpage = currentposition / 2; //是否有效页码已经验证完成，这里直接用
            page.page_turning_position(turnpage);
            this.dismiss();
        }
    }
}
