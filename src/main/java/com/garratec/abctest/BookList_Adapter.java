/*
 * Shows the book store list: the constructor loads the store catalogue from the web service and
 * the locally stored books from SQLite, and it keeps a full copy of the catalogue for filtering.
 * getView binds one book to a recycled row through a BookTypeMould holder. It sets the labels and
 * buttons in stages, and each later stage overrides the earlier ones: defaults, then price, then
 * paid, then already local, then currently downloading. Button taps go to the ListItemClickHelp
 * callback and record the book's file in GlobalApp.DownLoadListItem. The filter narrows the shown
 * list from the full copy and notifies the list.
 */
package com.garratec.abctest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garratec.abctest.CommonClass.BitmapUtils;
import com.garratec.abctest.DataHelper.ABCSqliteHelper;
import com.garratec.abctest.WebService.BookMould;
import com.garratec.abctest.WebService.BookTypeMould;
import com.garratec.abctest.WebService.WSHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BookList_Adapter extends BaseAdapter
{ 
	/**
	 * Rows currently shown; getCount, getItem and getView read this list, and publishResults
	 * replaces it with filter results.
	 */
	private List<BookMould> storeBook;
	private List<BookMould> mFilteredBook;
	/**
	 * Unfiltered catalogue copied at construction; every filter pass starts from this list, so
	 * filters never stack on an earlier result.
	 */
	private List<BookMould> backupmDate=new ArrayList<>();
	/**
	 * Locally stored books, matched to store rows by their file field to switch buttons to open.
	 */
	private List<BookMould> localBook;
	private LayoutInflater layoutInflater;
	private Context Mcontext;
	private ListItemClickHelp mcallback;
	private BitmapUtils bitmapUtils = null;
	WSHelper wsHelper=new WSHelper();
	myFilter myfilter;

	/**
	 * The holder of the row most recently bound; getView, both click listeners and getHttpBitmap2
	 * all read this one field.
	 */
	BookTypeMould holder = null;

	/**
	 * Any exception from the web service or database call leaves this constructor. If storeBook
	 * comes back null, the addAll call below throws NullPointerException.
	 */
	public BookList_Adapter(Context context,ListItemClickHelp callback) throws Exception
	{
		layoutInflater = LayoutInflater.from(context);
		storeBook=wsHelper.getAPIBookS("books", GlobalApp.serial);
		localBook=ABCSqliteHelper.getlocalbookForbookStore(context);
		Mcontext=context;
		backupmDate.addAll(storeBook);
		this.mFilteredBook=new ArrayList<BookMould>();
		mcallback=callback;
	}

	public int getCount() {
		// A null list counts as zero rows, so an empty or unloaded catalogue shows an empty list.
		return storeBook!=null?(storeBook.size()>0?storeBook.size():0):0;
	}

	public Object getItem(int position) {
		return storeBook.get(position);
	}

	/**
	 * The id is the position, so ids refer to different books after filtering reorders storeBook.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup viewGroup)
	{
		// Only a newly inflated row looks up its child views; a recycled row reuses the holder
		// stored in its tag.
		if(convertView==null){
			holder=new BookTypeMould();
			convertView=layoutInflater.inflate(R.layout.bookstore_list, null);

		holder.bookImageIcon=(ImageView)convertView.findViewById(R.id.bookstorelist_image);
		holder.name=(TextView)convertView.findViewById(R.id.bookstorelist_bookName);
		holder.press=(TextView)convertView.findViewById(R.id.bookstorelist_publisher);
		holder.features=(TextView)convertView.findViewById(R.id.bookstorelist_features);
		holder.bookTrial=(Button)convertView.findViewById(R.id.bookStore_bookTrial);
		holder.featuresDES=(TextView)convertView.findViewById(R.id.bookstorelist_featuresDES);
		holder.description=(TextView)convertView.findViewById(R.id.bookstorelist_desc);
		holder.originalprice =(TextView)convertView.findViewById(R.id.bookstorelist_originalprice);
		holder.price=(TextView)convertView.findViewById(R.id.bookstorelist_price);
		holder.salesQT=(TextView)convertView.findViewById(R.id.salesQT);
		holder.progressBar_dl=(ProgressBar)convertView.findViewById(R.id.bookStore_dlProgress);
		   holder.BdownloadLink = (Button)convertView.findViewById(R.id.bookstorelist_downloadButton);
		   convertView.setTag(holder);
	}
	else{
			holder = (BookTypeMould) convertView.getTag();
		}
		// The icon URL is built from the fixed base path plus the book's bookIconname.
		bitmapUtils=new BitmapUtils();
		bitmapUtils.display(holder.bookImageIcon ,"http://203.0.113.10/WebService/bookIcon/",storeBook.get(position).bookIconname);

		   holder.name.setText(storeBook.get(position).name);
		   holder.press.setText(storeBook.get(position).press);
		   holder.features.setText(storeBook.get(position).features);
		   holder.featuresDES.setText(storeBook.get(position).featuresDES);
		   holder.description.setText(storeBook.get(position).description);
		   holder.salesQT.setText("下载"+storeBook.get(position).salesQT);
		   // Recycled rows keep the last book's state, so the progress bar, price colour and
		   // button texts and backgrounds are reset before the cases below.
		   holder.progressBar_dl.setVisibility(View.INVISIBLE);
		 //初始化原价、售价
		holder.price.setTextColor(Mcontext.getResources().getColor(R.color.orange));
		   holder.BdownloadLink.setText(R.string.download);
		   holder.BdownloadLink.setBackgroundResource(R.drawable.selector_rect_corners);
		   holder.bookTrial.setText(R.string.bookTrialDwon);
		   holder.bookTrial.setBackgroundResource(R.drawable.shape_oval_blue);
		 //原价、现价、付款
		if(storeBook.get(position).originalprice>storeBook.get(position).price){
			holder.originalprice.setVisibility(View.VISIBLE);
			holder.originalprice.setText(String.valueOf(storeBook.get(position).originalprice/100.0));
			holder.originalprice.getPaint().setFlags(holder.originalprice.getPaint().getFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
		  }
		else holder.originalprice.setVisibility(View.INVISIBLE);
		// Free books hide the trial button and keep the download label. Paid books show the trial
		// button and a pay label.
		if(storeBook.get(position).price==0){
			 	holder.price.setText(R.string.freeTry);
			 	holder.BdownloadLink.setText(R.string.download);
				holder.bookTrial.setVisibility(View.INVISIBLE);
			}
	   else {
		  	holder.price.setText(String.valueOf(storeBook.get(position).price/100.0));
		  	holder.bookTrial.setVisibility(View.VISIBLE);
		   holder.BdownloadLink.setText(R.string.pay);
	   }
		// A purchased book overrides the price case: download label, blue background, no trial
		// button, and a paid text in blue.
		if(storeBook.get(position).payed){
			holder.BdownloadLink.setText(R.string.download);
			holder.BdownloadLink.setBackgroundResource(R.drawable.bg_rectangle_blue);
			holder.bookTrial.setVisibility(View.INVISIBLE);
			holder.price.setText(R.string.payed);
			holder.price.setTextColor(Mcontext.getResources().getColor(R.color.blue));
		}
		// A matching file among the local books turns both buttons into open actions, whatever the
		// price state.
		if( localBook!=null)
		for(int index=0;index<localBook.size();index++ ){
			if(localBook.get(index).file.equals(storeBook.get(position).file)){
				holder.BdownloadLink.setText(R.string.storeBookOpen);
				holder.BdownloadLink.setBackgroundResource(R.drawable.bg_rectangle_blue);
				holder.bookTrial.setText(R.string.bookTrialOpen);
				holder.bookTrial.setBackgroundResource(R.drawable.bg_oval_blue);
			}
		}

		//如果此书正在下载中
		if(GlobalApp.DownLoadIDforBook>-1 && GlobalApp.DownLoadListItem.equals(storeBook.get(position).file))
		 {		   holder.progressBar_dl.setVisibility(View.VISIBLE);
				   // The row of the book being downloaded exposes its progress bar through
				   // GlobalApp.progressBar and reverts its buttons to the download look.
				   GlobalApp.progressBar=holder.progressBar_dl;
				   holder.BdownloadLink.setText(R.string.download);
				   holder.BdownloadLink.setBackgroundResource(R.drawable.selector_rect_corners);
				   holder.bookTrial.setText(R.string.bookTrialDwon);
				   holder.bookTrial.setBackgroundResource(R.drawable.shape_oval_blue);
		  }
     // Final copy of the row so the listeners below can pass it to the callback.
     final View itemView= convertView;
	holder.bookTrial.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button id lets one callback tell a trial tap from a download or pay tap.
			mcallback.onClick(itemView, viewGroup, position,storeBook ,holder.bookTrial.getId());
			GlobalApp.DownLoadListItem=storeBook.get(position).file;
		}
	});
	   holder.BdownloadLink.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   mcallback.onClick(itemView, viewGroup, position, storeBook, holder.BdownloadLink.getId());
			   /*记录下载的图书文件名*/
			   GlobalApp.DownLoadListItem = storeBook.get(position).file;

		   }
	   });
		// Even positions get the list_item_color background and odd ones none, giving alternating
		// stripes.
		if (position%2==0)
			convertView.setBackgroundResource(R.drawable.list_item_color);
		else convertView.setBackgroundResource(0);
		return convertView;
	}

	/**
	 * Created once and reused on later calls.
	 */
	public myFilter getFilter() {
		if (myfilter == null) {
			myfilter = new myFilter();
		}
		return myfilter;
	}

	class myFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {//控件的内容变更时执行的过程
			FilterResults filterResults = new FilterResults();
			// A fresh list each pass, so the result object never shares a list with an earlier
			// pass.
			mFilteredBook=new ArrayList<BookMould>();
			// The literal "Purchased" keeps only paid books. Any other constraint keeps books
			// whose name contains it, so an empty constraint keeps them all.
			if (constraint.equals("Purchased")){
				for (BookMould book: backupmDate) {
					if (book.payed){
						mFilteredBook.add(book);
					}
				}
			}
			else{
				for (BookMould book:backupmDate) {
					if (book.name.contains(constraint)){
						mFilteredBook.add(book);
					}
				}
				}
			filterResults.values = mFilteredBook;
			return filterResults;
		}
		//过滤过程中所使用的方法
		@Override
		protected void publishResults(CharSequence constraint,
									  FilterResults results) {
			// An empty result leaves storeBook unchanged and only invalidates the list.
			if(((ArrayList)results.values).size()>0){
				storeBook=(ArrayList)results.values;
				notifyDataSetChanged();
			}else{
				notifyDataSetInvalidated();
			}
		}
	}
	/**
	 * Downloads one bitmap from the URL in params[0] off the main thread and puts it into the
	 * shared holder's icon view.
	 */
	public class getHttpBitmap2 extends AsyncTask<String,Integer,Bitmap>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			URL myFileUrl = null;
			try {
				myFileUrl = new URL(params[0]);
			} catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				// A timeout of zero means the connect attempt never times out.
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();

			}
			// Null when decoding or the connection fails.
			return bmp;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}
		@Override
		protected void onPostExecute(Bitmap result) {
			holder.bookImageIcon.setImageBitmap(result);
		}
	}
}
