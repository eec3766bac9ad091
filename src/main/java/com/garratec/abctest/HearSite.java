/*
 * Listening game on the open two-page spread: a random sound from the spread is played and the
 * player taps where it sits. start gathers the spread's sound hotspots from
 * GlobalApp.PageCoordinate, resets the score, plays the first sound and arms a countdown. Each tap
 * goes to setCoordinate, which scores it and queues playNext two seconds later; an expired
 * countdown counts as wrong and also queues playNext. playNext keeps picking sounds until the
 * round is long enough, then showEnding shows the score dialog and HearSiteDimiss cancels pending
 * callbacks. The operate flag, shared by the countdown and the tap handler, makes each sound score
 * once.
 */
package com.garratec.abctest;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.abctest.FileUtil.FileUtil;
import com.garratec.abctest.WebService.DataMould;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HearSite {

    private TextView delayedTime;//听音辨位
    private Toast toast_delayed;//延时操作提示窗

    private Random random = new Random();
    /**
     * True once the current sound is answered or timed out. It blocks further taps and makes the
     * countdown stop at its next tick; playNext clears it.
     */
    private boolean operate = false;
    private int recLen = 3;//倒计时秒数
    private int Mright = 0;
    private int Mwrong = 0;
    /**
     * Number of hotspots on the spread, also the range for random picks.
     */
    private int Mtotal = 0;
    private int playCount = 0;
    /**
     * A tap is right if it lands in any hotspot with this sound name, so a sound placed at several
     * spots can be hit at any of them.
     */
    private String playSoundName = "";
    private int playID;
    private int pagePosition;
    private List<DataMould.BookMark> pageInfo;
    Context context;
    Toast toast;

    public HearSite(Context pContext, int pPosition) {
        this.pagePosition = pPosition;
        this.context = pContext;
    }


    public int getPagePosition() {
        return pagePosition;
    }

    //Handler start
    //听音参数
    Runnable runnable_playNext = new Runnable() {
        @Override
        public void run() {
            playNext();
        }
    };
    /**
     * Created with no Looper argument, so all posted game callbacks run on the thread that built
     * this object.
     */
    Handler handler = new Handler();
    /**
     * Countdown for each sound. It stops once operate is set by a tap. Otherwise it ticks 3, 2, 1
     * one second apart, then shows "wrong", counts it in Mwrong and starts the next sound 2 s
     * later; taps until then are not scored.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (operate) {
            } else {
                if (recLen > 0) {
                    showDelayed(toast_delayed);
                    recLen--;
                    handler.postDelayed(this, 1000);
                    //播放音效
                    GlobalApp.playsoundeffect("didi");
                } else {
                    makeshow(toast, "wrong");
                    Mwrong++;
                    operate = true;
                    handler.postDelayed(runnable_playNext, 2000);

                }
            }
        }
    };

    //End

    public boolean start() {
        boolean res = false;
        //初始化
        pageInfo = getPageInfo();
        // More than 2 hotspots are needed; with 2 or fewer nothing starts, a toast is shown and
        // false is returned.
        Mtotal = pageInfo.size();
        if (Mtotal > 2) {
            recLen = 3;
            this.operate = false;   //本系统是否处于暂时操作状态
            playCount = 0;    //总共放了
            Mwrong = 0;
            Mright = 0;
            GlobalApp.HearSite = true;
            toast = new Toast(context);
            toast_delayed = new Toast(context);
            MainActivity.hearSite.setBackgroundResource(R.drawable.shape_oval_blue);
            // nextInt(Mtotal) gives 0 to Mtotal-1, and picks may repeat across the round.
            playID = random.nextInt(Mtotal);
            playSoundName = pageInfo.get(playID).soundMark;
            byte[] playSound = FileUtil.getBookSoundByte(playSoundName);
            FileUtil.playWav(playSound, context);

            playCount++;
            // The first countdown starts 15 s after the sound, longer than the 12 s used by
            // playNext.
            handler.postDelayed(runnable, 15000);
            res = true;
        } else {
            GlobalApp.makeshow(context, "本页没有可用音频，换页试试");
        }
        return res;
    }


    /**
     * Removing both runnables keeps a pending countdown or next sound from firing after the game
     * ends.
     */
    public void HearSiteDimiss() {
        GlobalApp.HearSite = false;
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(runnable_playNext);

        //设置背景颜色
        MainActivity.hearSite.setBackgroundResource(R.drawable.selector_shape_oval);
    }

    public void playNext() {

        try {
            // Ends once playCount exceeds both 7 and Mtotal: with 5 hotspots the eighth answered
            // sound ends the round, and with 10 hotspots the eleventh does.
            if (playCount > 7 && playCount > Mtotal) { //全部放完

                showEnding();

            } else {

                //初始化
                playID = random.nextInt(Mtotal);
                playSoundName = pageInfo.get(playID).soundMark;
                byte[] playSound = FileUtil.getBookSoundByte(playSoundName);
                FileUtil.playWav(playSound, context);

                playCount++;
                recLen = 3;
                operate = false;
                // Drops a countdown still waiting from the previous sound. If the player tapped
                // before it started, it would otherwise run after operate is cleared, and a second
                // countdown would tick alongside the new one.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 12000);


            }
        } catch (Exception e) {
            // Any failure, such as reading the sound, is only logged; when it happens before the
            // countdown is armed, no further sound plays on its own.
            Log.e("jdkf", "djf");
        }
    }


    public List<DataMould.BookMark> getPageInfo() {
        List<DataMould.BookMark> res = new ArrayList<DataMould.BookMark>();
        // With pageStart 2 and pagePosition 3, this reads pageName entries 4 (left) and 5 (right).
        String pageLeft_tag = GlobalApp.pageName.get(pagePosition * 2 - GlobalApp.pageStart).tag;
        String pageRight_tag = GlobalApp.pageName.get(pagePosition * 2 + 1 - GlobalApp.pageStart).tag;
        for (int cycleID = GlobalApp.bookReadStart; cycleID < GlobalApp.PageCoordinate.length; cycleID++) {
            // Rows with an empty sound name or one containing "null" are skipped before the page
            // match.
            if (!GlobalApp.PageCoordinate[cycleID][6].isEmpty() && !GlobalApp.PageCoordinate[cycleID][6].contains("null")) {
                if (GlobalApp.PageCoordinate[cycleID][0].equals(pageLeft_tag)
                        || GlobalApp.PageCoordinate[cycleID][0].equals(pageRight_tag)) {
                    DataMould.BookMark bookMark = new DataMould.BookMark();
                    // Columns 0 to 5 are parsed as integers, so a matching row with non-numeric
                    // text there throws NumberFormatException out of getPageInfo.
                    bookMark.page = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][0]);
                    bookMark.site = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][1]);
                    bookMark.left = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][2]);
                    bookMark.top = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][3]);
                    bookMark.right = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][4]);
                    bookMark.bottom = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][5]);
                    bookMark.soundMark = GlobalApp.PageCoordinate[cycleID][6];
                    bookMark.eng = GlobalApp.PageCoordinate[cycleID][7];
                    bookMark.chn = GlobalApp.PageCoordinate[cycleID][8];
                    res.add(bookMark);
                }
            }
        }
        return res;
    }

    public void setCoordinate(float X, float Y, boolean pleftPage) {
        // Only the first tap on a sound is scored. Setting operate stops the running countdown at
        // its next tick.
        if (operate) return;
        operate = true;
        boolean finding = false;//是否找到
        // On the left page every edge of the box counts as inside, but on the right page a tap
        // exactly on the left edge does not: for a box from 100 to 200, X = 100 is right on the
        // left page and wrong on the right page.
        if (pleftPage) {
            for (int i = 0; i < pageInfo.size(); i++) {
                if (pageInfo.get(i).soundMark.equals(playSoundName)) {
                    if (X >= pageInfo.get(i).left & Y >= pageInfo.get(i).top & X <= pageInfo.get(i).right & Y <= pageInfo.get(i).bottom) {
                        finding = true;
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < pageInfo.size(); i++) {
                if (pageInfo.get(i).soundMark.equals(playSoundName)) {
                    if (X > pageInfo.get(i).left & Y >= pageInfo.get(i).top & X <= pageInfo.get(i).right & Y <= pageInfo.get(i).bottom) {
                        finding = true;
                        break;
                    }
                }
            }
        }

        if (finding) {
            makeshow(toast, "right");
            Mright++;
        } else {
            makeshow(toast, "wrong");
            Mwrong++;
        }
        // The next sound follows 2 s after every scored tap, right or wrong.
        handler.postDelayed(runnable_playNext, 2000);
    }

    //toast show
    private void makeshow(Toast toast, String showType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.toast_hearsite, null);
        ImageView img = (ImageView) view.findViewById(R.id.img_tag);
        TextView title = (TextView) view.findViewById(R.id.toast_message);
        switch (showType) {
            case "right":
                img.setImageBitmap(GlobalApp.ReadBitmapById(context, R.drawable.right));
                title.setText((Mright + 1) + "");

                GlobalApp.playsoundeffect("right");

                break;
            case "wrong":
                img.setImageBitmap(GlobalApp.ReadBitmapById(context, R.drawable.wrong));
                title.setText((Mwrong + 1) + "");

                GlobalApp.playsoundeffect("wrong");
                break;
        }

        toast.setGravity(Gravity.TOP, 0, 10);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    //听音辨位倒计数s
    private void showDelayed(Toast toast) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.toast_hearsite_delayed, null);
        delayedTime = (TextView) view.findViewById(R.id.toast_message);
        delayedTime.setText(String.valueOf(recLen));

        toast.setGravity(Gravity.TOP, 0, 10);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    //听音辨位结束弹出窗口
    private void showEnding() {
        //Display dialog
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.hearsite_ending, null);
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);

        TextView ending_result = (TextView) view.findViewById(R.id.hearSite_result);
        TextView ending_right = (TextView) view.findViewById(R.id.hearSitt_right);
        TextView ending_wrong = (TextView) view.findViewById(R.id.hearSitt_wrong);
        // Percentage cut to its first three characters. For example, 5 right and 3 wrong gives
        // 62.5, shown as "62."; 100% shows "100".
        ending_result.setText(String.valueOf((double) Mright / (Mright + Mwrong) * 100)
                .substring(0, 3));
        ending_right.setText(String.valueOf(Mright));
        ending_wrong.setText(String.valueOf(Mwrong));

        Button replay = (Button) view.findViewById(R.id.hearSite_rePlay);
        Button pageNext = (Button) view.findViewById(R.id.page_next);
        Button close = (Button) view.findViewById(R.id.hearSite_close);

        final AlertDialog dialog = dialog_builder.create();

        // Touches outside do not close it; replay and next page dismiss it and start a new round.
        dialog.setCanceledOnTouchOutside(false);
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();  //关闭
                HearSite.this.start();

            }
        });

        pageNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();  //关闭
                // Only advances when another page follows: with bookPageCount 10, positions 0 to 8
                // turn the page and restart, while position 9 plays the error sound.
                if (pagePosition < GlobalApp.bookPageCount - 1) {
                    MainActivity.page.page_turning(true);
                    pagePosition = pagePosition + 1;
                    HearSite.this.start();
                } else {
                    GlobalApp.playsoundeffect("error");
                    GlobalApp.makeshow(context, "这是最后一页，后面没有了");
                }


            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();  //关闭

            }
        });

        dialog.show();

        // Set after show(), once the dialog has built its window, replacing the default
        // AlertDialog content with the inflated view.
        dialog.setContentView(view);
        // Cancels pending callbacks and clears the global flag while the dialog is open; replay
        // and next page call start, which sets the flag again.
        HearSiteDimiss();

        // Strictly above 60: 3 right out of 5 is exactly 60 and plays failure_end.
        if ((double) Mright / (Mright + Mwrong) * 100 > 60) {   //正确率超过60%
            GlobalApp.playsoundeffect("winner");
        } else {
            GlobalApp.playsoundeffect("failure_end");
        }


    }

}
