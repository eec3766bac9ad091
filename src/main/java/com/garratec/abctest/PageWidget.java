/*
 * Hosts one adapter view, the spread, centred and sized from the zoom table. Turning a page moves
 * both currentPosition and GlobalApp.pagePositionDefault, then rebinds the spread. Touches split
 * into drags, which pan only when zoomed, and taps. tap converts a tap from content pixels to page
 * units and hands it either to the running HearSite game or to markAt, and the found mark's sound
 * is played.
 */
package com.garratec.abctest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.garratec.abctest.FileUtil.FileUtil;
import com.garratec.abctest.WebService.DataMould;

/**
 * The two-page reader. It shows the adapter's spread at currentPosition, turns and zooms it, and
 * maps a tap to page coordinates (GlobalApp.pageWidth x pageHeight a page): during hear-site the
 * tap is judged by HearSite, otherwise the mark under it is read aloud.
 */
public class PageWidget extends FrameLayout {
    /**
     * Static and shared by name; setAdapter resets it from the saved position.
     */
    public static int currentPosition = GlobalApp.pagePositionDefault;

    private BaseAdapter adapter;
    private View spread;
    private HearSite hearSite;
    private float downX, downY;
    private boolean dragged;

    public PageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        GlobalApp.bookPageCount = adapter.getCount();
        currentPosition = GlobalApp.pagePositionDefault;
        showSpread();
    }

    private void showSpread() {
        // Passing the old spread as convertView lets the adapter rebind it. Only a different
        // returned view replaces it, added at zero size until sizeSpread sets the size.
        View view = adapter.getView(currentPosition, spread, this);
        if (view != spread) {
            removeAllViews();
            spread = view;
            addView(spread, new LayoutParams(0, 0, Gravity.CENTER));
        }
        sizeSpread(GlobalApp.ZoomLevel);
    }

    /**
     * The spread is as high as the zoom level's entry of GlobalApp.zoomset, two pages wide; before
     * the reader has filled the table, as high as the screen, which is its level 0.
     */
    private void sizeSpread(int level) {
        Object zoom = GlobalApp.zoomset.get(level);
        int height = zoom == null ? GlobalApp.sysScreenHeight : (Integer) zoom;
        LayoutParams params = (LayoutParams) spread.getLayoutParams();
        params.height = height;
        // Two pages at page aspect: pageWidth 3, pageHeight 4 and height 600 give 600*2*3/4 = 900.
        // Multiplying first leaves integer truncation to the end.
        params.width = height * 2 * GlobalApp.pageWidth / GlobalApp.pageHeight;
        spread.setLayoutParams(params);
        // Resets panning so each new size or spread starts at the top left.
        scrollTo(0, 0);
    }

    public void page_turning(boolean next) {
        page_turning_position(next ? currentPosition + 1 : currentPosition - 1);
    }

    public void page_turning_position(int position) {
        currentPosition = position;
        GlobalApp.pagePositionDefault = position;
        GlobalApp.playsoundeffect("fanshu");
        showSpread();
    }

    public void zoomin(int level) {
        sizeSpread(level);
    }

    public void zoomout(int level) {
        sizeSpread(level);
    }

    public void hearSite_start() {
        hearSite = new HearSite(getContext(), currentPosition);
        hearSite.start();
    }

    public void hearSite_dimiss() {
        if (hearSite != null) hearSite.HearSiteDimiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Once past the touch slop on either axis, the gesture stays a drag, and its up
                // event no longer taps.
                if (dragged || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    dragged = true;
                    // Scrolls by the step since the last event, because the anchor moves to each
                    // new point. At level 0 a drag pans nothing but still blocks the tap.
                    if (GlobalApp.ZoomLevel > 0) scrollBy((int) (downX - event.getX()), (int) (downY - event.getY()));
                    downX = event.getX();
                    downY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Adding the scroll offset gives content coordinates that match the spread's
                // layout position.
                if (!dragged) tap(event.getX() + getScrollX(), event.getY() + getScrollY());
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** x and y are in this view's content coordinates. */
    void tap(float x, float y) {
        if (spread == null || spread.getWidth() == 0) return;
        float pageViewWidth = spread.getWidth() / 2f;
        float localX = x - spread.getLeft();
        float localY = y - spread.getTop();
        if (localX < 0 || localY < 0 || localX > spread.getWidth() || localY > spread.getHeight()) return;
        boolean leftPage = localX < pageViewWidth;
        // Example: a 1000 px spread gives 500 px a page. localX 750 is on the right page at 250
        // px, which with pageWidth 800 becomes pageX 400.
        float pageX = (leftPage ? localX : localX - pageViewWidth) * GlobalApp.pageWidth / pageViewWidth;
        float pageY = localY * GlobalApp.pageHeight / spread.getHeight();
        if (GlobalApp.HearSite && hearSite != null) {
            hearSite.setCoordinate(pageX, pageY, leftPage);
        } else {
            DataMould.BookMark mark = markAt(pageX, pageY, leftPage);
            if (mark != null) {
                byte[] sound = FileUtil.getBookSoundByte(mark.soundMark);
                if (sound != null) FileUtil.playWav(sound, getContext());
            }
        }
    }

    /** The mark of the current spread whose box holds the point, or null. */
    static DataMould.BookMark markAt(float pageX, float pageY, boolean leftPage) {
        // Pages run two per spread: spread 3 holds page 6 on the left and page 7 on the right.
        int page = GlobalApp.pagePositionDefault * 2 + (leftPage ? 0 : 1);
        for (DataMould.BookMark mark : FileUtil.getCurrentPageInfo(currentPosition)) {
            if (mark.page == page && pageX >= mark.left && pageX <= mark.right && pageY >= mark.top && pageY <= mark.bottom) {
                return mark;
            }
        }
        return null;
    }
}
