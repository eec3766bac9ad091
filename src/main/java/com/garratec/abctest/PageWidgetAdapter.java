/*
 * Feeds a two-page spread view: each adapter item is one item_layout holding a left and a right
 * ImageView, and getView fills both sides from GlobalApp.pageName, a shared list of page entries.
 * Page bytes are read lazily from the shared GlobalApp.bookstream at each entry's offset and
 * length, then cached on the entry in rawBytes so later views decode from memory.
 * GlobalApp.pageStart shifts pages between the two sides. Two further helpers draw outline
 * rectangles from GlobalApp.PageCoordinate rows onto a transparent overlay sized pageWidth by
 * pageHeight and set it as the image above the page background.
 */
package com.garratec.abctest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garratec.abctest.DataHelper.Bookfile;
import com.garratec.abctest.FileUtil.FileUtil;

public class PageWidgetAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater inflater;
	private int count=0;
	/**
	 * Hold the tag of the page last outlined by coordinate_left and coordinate_right; coordinate
	 * rows are matched against these values.
	 */
	private  String left_tag="";
	private  String right_tag="";
	
	public PageWidgetAdapter(Context context){
		mContext = context;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The spread count is computed once here, so entries added to pageName later are not
		// counted. Example: 10 pages with pageStart 1 gives (10+1-1)/2 = 5 spreads.
		count=(GlobalApp.pageName.size()+GlobalApp.pageStart-1)/2;
	}	
		
	@Override
	public int getCount() {
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		return GlobalApp.pageName.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup layout;
        // A recycled layout is reused when the list passes one, so inflation happens only for new
        // rows; setViewContent then overwrites both sides, so the previous position's pages do not
        // remain.
        if (convertView == null) {
            layout = (ViewGroup)inflater.inflate(R.layout.item_layout, null);
        } else {
            layout = (ViewGroup)convertView;
        }
        setViewContent(layout, position);
        return layout;
	}
	
	private void setViewContent(ViewGroup layout, int position) {
		//the left image
		ImageView image_left=(ImageView)layout.findViewById(R.id.item_layout_leftImage);
		// pageStart offsets the left index. With pageStart 1, spread 0 gives -1, the list lookup
		// throws, and the catch clears the left side, so page 0 appears alone on the right.
		int leftPosition=position*2-GlobalApp.pageStart;
		try{
			Bookfile leftBookFile = GlobalApp.pageName.get(leftPosition);
            byte[] left_byte;
            // The first view of a page reads its bytes from the shared book stream. List.set
            // returns the entry already stored at that index, which is this same leftBookFile, so
            // rawBytes is cached on it for later calls.
            if(leftBookFile.rawBytes == null){
                left_byte = FileUtil.readBytesFromGzipInputStream(GlobalApp.bookstream, GlobalApp.pageName.get(leftPosition).offset, GlobalApp.pageName.get(leftPosition).length);
                GlobalApp.pageName.set(leftPosition, leftBookFile).rawBytes = left_byte;
            }else{
                left_byte=GlobalApp.pageName.get(leftPosition).rawBytes;
            }
            Bitmap left_page=BitmapFactory.decodeByteArray(left_byte, 0, left_byte.length);
            Drawable left_drawable=new BitmapDrawable(mContext.getResources(), left_page);          
            image_left.setBackground(left_drawable); 
        }catch(Exception e){
        	e.printStackTrace();
        	image_left.setBackground(null);
        } 
       
        //set the right image
        ImageView image_right=(ImageView)layout.findViewById(R.id.item_layout_rightImage);
        // The right index is always one past the left, so each spread shows two consecutive
        // entries.
        int rightPosition=position*2+1-GlobalApp.pageStart;
        try{
            Bookfile rightBookFile = GlobalApp.pageName.get(rightPosition);
            byte[] right_byte;
            if(rightBookFile.rawBytes == null){
                right_byte = FileUtil.readBytesFromGzipInputStream(GlobalApp.bookstream, GlobalApp.pageName.get(rightPosition).offset, GlobalApp.pageName.get(rightPosition).length);
                GlobalApp.pageName.set(rightPosition, rightBookFile).rawBytes = right_byte;
            }else{
                right_byte=GlobalApp.pageName.get(rightPosition).rawBytes;
            }
            
            Bitmap right_page=BitmapFactory.decodeByteArray(right_byte, 0, right_byte.length);
            Drawable right_drawable=new BitmapDrawable(mContext.getResources(), right_page);          
            image_right.setBackground(right_drawable);
        }catch(Exception e){
        	e.printStackTrace();
        	image_right.setBackground(null);
        } 
    }
	
	/**left picture coordinate**/
	
	
	private void coordinate_left(ImageView image_left,int leftPosition)
	{
		///the image coordinate setting		
		image_left.setTag(GlobalApp.pageName.get(leftPosition).tag);
		left_tag = image_left.getTag().toString();
		// Each row is matched on column 0 against the page tag. Column 6 must be non-blank for the
		// row to be drawn, and columns 2 to 5 give the rectangle's left, top, right and bottom in
		// bitmap pixels.
		String[][] image_coordinate_left =GlobalApp.PageCoordinate;
		if(image_coordinate_left != null){
			// A new ARGB_8888 bitmap starts fully transparent, so only the stroked outlines cover
			// the page drawn as the background.
			Bitmap bit=Bitmap.createBitmap(GlobalApp.pageWidth,GlobalApp.pageHeight,Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(bit);
			android.graphics.Paint paint =new android.graphics.Paint();
			float rectwidth=1;
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE); 
			paint.setStrokeWidth(rectwidth);	
				
			for(int i=0;i<image_coordinate_left.length-1;i++){
				if((image_coordinate_left[i][0].equals(left_tag))){
					if(image_coordinate_left[i][6] !=null &&image_coordinate_left[i][6].trim().isEmpty()==false){
							float point_x=Float.parseFloat(image_coordinate_left[i][2]);
							float point_y=Float.parseFloat(image_coordinate_left[i][3]);
							float point_x1=Float.parseFloat(image_coordinate_left[i][4]);
							float point_y1=Float.parseFloat(image_coordinate_left[i][5]);						
							canvas.drawRect(point_x,point_y,point_x1,point_y1,paint);
					}						
				}					
			}				
			image_left.setImageBitmap(bit);
		}else{
			// A null table clears any overlay left on a recycled view.
			image_left.setImageBitmap(null);
		}			
	}
	
	/**
	 * Works the same way as coordinate_left, but stores right_tag and strokes the outlines in blue
	 * instead of red.
	 */
	private void coordinate_right(ImageView image_right,int rightPosition){
		 image_right.setTag(GlobalApp.pageName.get(rightPosition).tag);
		 right_tag = image_right.getTag().toString();
		 String[][] image_coordinate_right  =GlobalApp.PageCoordinate;
		 if(image_coordinate_right != null){
				Bitmap bit=Bitmap.createBitmap(GlobalApp.pageWidth,GlobalApp.pageHeight,Bitmap.Config.ARGB_8888);
				Canvas canvas=new Canvas(bit);
				android.graphics.Paint paint =new android.graphics.Paint();
				float rectwidth=1;
				paint.setColor(Color.BLUE);
				paint.setStyle(Paint.Style.STROKE); 
				paint.setStrokeWidth(rectwidth);	
					
				for(int i=0;i<image_coordinate_right.length-1;i++){
					if((image_coordinate_right[i][0].equals(right_tag))){
						if(image_coordinate_right[i][6] !=null &&image_coordinate_right[i][6].trim().isEmpty()==false){
								float point_x=Float.parseFloat(image_coordinate_right[i][2]);
								float point_y=Float.parseFloat(image_coordinate_right[i][3]);
								float point_x1=Float.parseFloat(image_coordinate_right[i][4]);
								float point_y1=Float.parseFloat(image_coordinate_right[i][5]);						
								canvas.drawRect(point_x,point_y,point_x1,point_y1,paint);
						}						
					}					
				}				
				image_right.setImageBitmap(bit);
			}else{
				image_right.setImageBitmap(null);
				
			}
	}
	
	
}
