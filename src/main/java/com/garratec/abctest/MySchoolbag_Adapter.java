/*
 * Binds the locally stored books, read once from ABCSqliteHelper.getlocalbookinfo in the
 * constructor, to schoolbag_list rows, keeping the row's widgets in a BookTypeMould stored as the
 * view's tag. Each row's open and delete buttons forward the click to the ListItemClickHelp
 * callback with the row position, the whole list and the button's id, leaving the action to the
 * callback. getHttpBitmap2 is an AsyncTask that downloads one image and sets it on the row the
 * shared holder field points to when it finishes.
 */
package com.garratec.abctest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratec.abctest.DataHelper.ABCSqliteHelper;
import com.garratec.abctest.WebService.BookMould;
import com.garratec.abctest.WebService.BookTypeMould;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class MySchoolbag_Adapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private Context Mcontext;
	private List<BookMould> mData = null; 
	private ListItemClickHelp mcallback;
	/**
	 * One field reused by every getView call, so it points to whichever row was bound last.
	 */
	BookTypeMould holder = null;
	ABCSqliteHelper sqliteHelper = new ABCSqliteHelper();
	public MySchoolbag_Adapter(Context context,ListItemClickHelp callback) {
		Mcontext = context;
		layoutInflater = LayoutInflater.from(context);
		// The list is fixed here; later database changes show only in a newly built adapter.
		mData = ABCSqliteHelper.getlocalbookinfo(Mcontext);
		mcallback = callback;
	}
	@Override
	public int getCount() {
		// A null list and an empty list both report zero rows.
		if (mData == null) {
			return 0;
		} else if (mData.size() > 0){
			return mData.size();
        } else {
        	return 0;
        }
	}

	@Override
	public Object getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup viewGroup) {
		// Widget lookups happen only for a newly inflated row; recycled rows get them back from
		// the tag.
		if (convertView == null) {
			holder = new BookTypeMould();
			convertView = layoutInflater.inflate(R.layout.schoolbag_list,null, false);
			holder.bookImageIcon = (ImageView)convertView.findViewById(R.id.bookstorelist_image);
			
			holder.name = (TextView)convertView.findViewById(R.id.bookstorelist_bookName);
			holder.btype = (TextView)convertView.findViewById(R.id.bookstorelist_btype);
			holder.press = (TextView)convertView.findViewById(R.id.bookstorelist_publisher);
			holder.features = (TextView)convertView.findViewById(R.id.bookstorelist_features);
			holder.featuresDES = (TextView)convertView.findViewById(R.id.bookstorelist_featuresDES);
			holder.description = (TextView)convertView.findViewById(R.id.bookstorelist_desc);
			holder.BdownloadLink = (Button)convertView.findViewById(R.id.myschoolbag_list_openButton);
			holder.Bbookdelete = (ImageButton)convertView.findViewById(R.id.myschoolbag_list_deleteButton);
			holder.isnew = (TextView) convertView.findViewById(R.id.isnew);
			convertView.setTag(holder);
		} else {
			holder = (BookTypeMould) convertView.getTag();
		}
		holder.bookImageIcon.setImageBitmap(mData.get(position).bookIcon);
		holder.name.setText(mData.get(position).name);
		// Publisher followed by the edition in brackets, e.g. "Press[2]".
		holder.press.setText(mData.get(position).press+"["+mData.get(position).edition+"]");
		holder.features.setText(mData.get(position).features);	
		holder.featuresDES.setText(mData.get(position).featuresDES);
		holder.description.setText(mData.get(position).description);

		String ss =mData.get(position).btype;
		// A type containing either label word is shown as the single fixed label; any other type
		// is shown unchanged.
		if(ss.contains("试用") || ss.contains("体验")){
			holder.btype.setText("试用");
		}
		else{
			holder.btype.setText(ss);
		}
		// the built-in default book cannot be deleted
		if(mData.get(position).file.equals("DRYiLinEnG103101S.abc")){
			// Visibility is set in both branches because a recycled row keeps whatever its
			// previous book set.
			holder.Bbookdelete.setVisibility(View.INVISIBLE);
		} else {
			holder.Bbookdelete.setVisibility(View.VISIBLE);
		}
		holder.BdownloadLink.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Every row inflates the same layout, so the id sent is always the open button's
				// layout id that MySchoolbag.onClick checks; position is the one captured when
				// this row was bound.
				mcallback.onClick(view,viewGroup,position,mData,holder.BdownloadLink.getId());
			}
		});
		holder.Bbookdelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				mcallback.onClick(view,viewGroup,position,mData,holder.Bbookdelete.getId());
			}
		});
		// Even positions (0, 2, 4...) get the shaded background; odd ones clear it with 0, which
		// is needed because a recycled row may still carry the shading.
		if(position%2 == 0){
			convertView.setBackgroundResource(R.drawable.list_item_color);
		} else {
			convertView.setBackgroundResource(0);
		}
		return convertView;
	}
	public class getHttpBitmap2 extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			URL myFileUrl = null;
			try {
				myFileUrl = new URL(urls[0]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				// A timeout of 0 means the connect waits without a time limit.
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Uses the holder field as it stands when the task completes, i.e. the row bound most
			// recently.
			holder.bookImageIcon.setImageBitmap(bitmap);
		}
	}
}
