/*
 * Fetches book, order, product and update data from a remote service and unpacks downloaded
 * archives. Calls go one of three ways: a SOAP endpoint through ksoap2 (Login, Tolocal,
 * insertOrder), an HTTP GET API whose JSON bodies all pass through webconnection, or a
 * form-encoded POST in postWebApi. Each GET-based method parses the body as a JSON array and
 * copies every element into a new BookMould or DataMould record, keeping server order. Two
 * extractors, upZipFile and unZip, write archive entries into a folder after checking each
 * resolved path with isInsideDir. No state is kept between calls, and each request opens its own
 * connection.
 */
package com.garratec.abctest.WebService;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;

import com.garratec.abctest.FileUtil.FileUtil;
import com.garratec.abctest.GlobalApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WSHelper {
    /**
     * Builds a request named methodname in the fixed namespace, sends it as a SOAP 1.2 envelope
     * and returns the response body. Any exception, whether network, SOAP fault or a failed cast
     * of the response, is caught, so callers must treat null as failure.
     */
    public  SoapObject Login(String methodname, Map<String, Object> parameters) {
    	try
        {
            // 创建HttpTransportSE对象，传递WebService服务器地址
            String NameSpace = "http://tempuri.org/sqlws2/";   //命名空间 为wsdl文件里面的targetnamespace
            // The SOAPAction header is the namespace followed directly by the method name, so the
            // namespace must keep its trailing slash.
            String SoapAction = NameSpace + methodname;
            // 创建SoapObject对象--请求对象
            SoapObject so = new SoapObject(NameSpace, methodname);
            
            // With null parameters the request carries no properties. Entries are added in the
            // map's iteration order, which for a HashMap is not insertion order.
            if (parameters!=null){
            	Set set = parameters.entrySet();        
               for(Iterator iter = set.iterator();iter.hasNext();)

                {        
            	   Map.Entry entry = (Map.Entry)iter.next();
                   so.addProperty(entry.getKey().toString(), entry.getValue());
                }        
  
            }

            // 实例化SoapSerializationEnvelope，传入WebService的SOAP协议的版本号
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            // Switches ksoap2 to the element naming that .NET ASMX services expect; it must be set
            // before the call below.
            envelope.dotNet=true;
            // 设置是否调用的是.Net开发的WebService
            envelope.setOutputSoapObject(so);//设置发送内容
            HttpTransportSE ht = new HttpTransportSE("http://203.0.113.10/WebService/WebService2.asmx");
            ht.call(SoapAction, envelope);//发送调用
            // 获取返回的数据
            SoapObject RsoapObject = (SoapObject) envelope.getResponse();
    		return RsoapObject;
    	}
        catch (Exception ex)
        {
            Message msg = new Message();
            msg.obj = ex.getMessage();
            msg.what = -1;
            // Every failure path ends here and yields null.
            return null;
        }
    }

    /**
     * Asks the SOAP service for the books of this device (GlobalApp.serial sent as identID). Each
     * child of the response becomes one BookMould. Returns null when Login failed and an empty
     * list when the response has no children.
     */
    public List Tolocal(String methodname) {
    	Map<String, Object> pm = new HashMap<String, Object>();
    	pm.put("identID", GlobalApp.serial);
    	SoapObject soapObject = Login(methodname,pm);
    	List<BookMould> booklist=null;
    	SoapObject detial;
    	BookMould book;
        if (soapObject == null)          
            return null;                   
        booklist = new ArrayList<BookMould>();
        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            // Every child is assumed to be a structure; a primitive child throws
            // ClassCastException, which is not caught here.
            detial = (SoapObject) soapObject.getProperty(i);
       	    book=new BookMould();
       	    book.booktype=detial.getPropertyAsString("booktype");
            book.name=detial.getPropertyAsString("name");
            book.features=detial.getPropertyAsString("features");
            book.btype=detial.getPropertyAsString("btype");
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text. Nothing
            // catches it, so one bad record aborts the whole list.
            book.price=Integer.parseInt(detial.getPropertyAsString("price"));
            book.originalprice=Integer.parseInt(detial.getPropertyAsString("originalprice"));
            book.press=detial.getPropertyAsString("press");
            book.edition=detial.getPropertyAsString("edition");
            book.description=detial.getPropertyAsString("description");
            book.ABCedition=detial.getPropertyAsString("ABCedition");
            // Downloads the cover synchronously, one HTTP request per book. On an I/O error
            // getHttpBitmap returns null, so bookIcon can be null while bookIconname below still
            // holds the file name.
            book.bookIcon=getHttpBitmap("http://203.0.113.10/WebService/bookIcon/" + detial.getPropertyAsString("bookIcon"));       //icon,book面皮，封面
            book.file=detial.getPropertyAsString("file");                               //book content文件夹
            book.bookfilesize=detial.getPropertyAsString("bookfilesize");
            book.bookIconname=detial.getPropertyAsString("bookIcon");
            book.pagestart=Integer.parseInt(detial.getPropertyAsString("pagestart"));
            book.readstart=Integer.parseInt(detial.getPropertyAsString("readstart"));
            book.f2=Integer.parseInt(detial.getPropertyAsString("f2"));
            book.f3=Integer.parseInt(detial.getPropertyAsString("f3"));
            book.netid=detial.getPropertyAsString("_id");
            // Boolean.parseBoolean gives true only for "true" in any case; any other text, or
            // null, gives false.
            book.payed=Boolean.parseBoolean(detial.getPropertyAsString("payed"));
            book.salesQT=Integer.parseInt(detial.getPropertyAsString("salesQT"));
            booklist.add(book);
        }
        return booklist;
    }

    /**
     * Returns the body of a GET to the API path for query. For query "orders" and {identID: "A1"}
     * the URL ends in "orders?identID=A1&". Keys and values go in as their toString text without
     * encoding, so they must already be URL-safe.
     */
    public  String webconnection(String query, Map<String, Object> parameters) throws Exception {

        // With null parameters the URL ends in a bare "?".
        String urlstr="http://203.0.113.10:8089/api/" + query + "?";
        if (parameters!=null){
            for (Map.Entry entry : parameters.entrySet()){
                urlstr = urlstr + entry.getKey().toString() + "=" + entry.getValue().toString() + "&";
            }
        }

        URL url = new URL(urlstr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 连接超时时间
        conn.setConnectTimeout(6000);
        // getResponseCode sends the request. Only status 200 yields a body, decoded as UTF-8; any
        // other status throws with a fixed message.
        if (conn.getResponseCode() == 200) {
            String tmpLine = FileUtil.inputStream2string(conn.getInputStream(),"UTF-8");
            conn.disconnect();
            return tmpLine;
        } else {
            throw new Exception("未能获取有效数据");
        }
       
    }

	// 通过get方式传参查询book
	public List getAPIBookS(String Controller, String identID) throws Exception {

        // Only identID is sent. The body must be a JSON array, otherwise the JSONArray constructor
        // throws.
        Map<String, Object> pm = new HashMap<String, Object>();
        pm.put("identID", identID);

        JSONArray jsonArray = new JSONArray(webconnection(Controller, pm));
        List<BookMould> bookList = new ArrayList<BookMould>();
        BookMould book;
        JSONObject jsonObject;

        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.getJSONObject(i);
            book = new BookMould();
            // Each getString, getInt or getBoolean throws JSONException when its key is missing or
            // cannot be converted, so every listed key is required in every element.
            book.booktype = jsonObject.getString("booktype");
            book.name = jsonObject.getString("name");
            book.features = jsonObject.getString("features");
            book.btype = jsonObject.getString("btype");
            book.price = jsonObject.getInt("price");
            book.originalprice = jsonObject.getInt("originalprice");
            book.press = jsonObject.getString("press");
            book.edition = jsonObject.getString("edition");
            book.description = jsonObject.getString("description");
            book.ABCedition = jsonObject.getString("ABCedition");
            book.file = jsonObject.getString("file");
            // Unlike Tolocal, this path loads no cover bitmap and reads the gift fields and
            // featuresDES.
            book.gift = jsonObject.getString("gift");
            book.giftQty = jsonObject.getInt("giftQty");

            book.bookIconname = jsonObject.getString("bookIcon");
            book.pagestart = jsonObject.getInt("pagestart");
            book.readstart = jsonObject.getInt("readstart");
            book.f2 = jsonObject.getInt("f2");
            book.f3 = jsonObject.getInt("f3");
            book.netid = jsonObject.getString("_id");
            book.payed = jsonObject.getBoolean("payed");
            book.salesQT=jsonObject.getInt("salesQT");
            book.featuresDES = jsonObject.getString("featuresDES");
            bookList.add(book);
        }
        return bookList;
    }

    /**
     * Same mapping as getAPIBookS plus a bookID parameter. Each element must also carry addition
     * and amount, or JSONException is thrown.
     */
    public List getAPIBook(String Controller, String identID, String bookID) throws Exception {
        Map<String, Object> pm = new HashMap<String, Object>();
        pm.put("identID", identID);
        pm.put("bookID", bookID);



        JSONArray jsonArray = new JSONArray(webconnection(Controller, pm));

        List<BookMould> bookList = new ArrayList<BookMould>();
        BookMould book;
        JSONObject jsonObject;

        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.getJSONObject(i);
            book = new BookMould();
            book.booktype = jsonObject.getString("booktype");
            book.name = jsonObject.getString("name");
            book.features = jsonObject.getString("features");
            book.btype = jsonObject.getString("btype");
            book.price = jsonObject.getInt("price");
            book.originalprice = jsonObject.getInt("originalprice");
            book.press = jsonObject.getString("press");
            book.edition = jsonObject.getString("edition");
            book.description = jsonObject.getString("description");
            book.ABCedition = jsonObject.getString("ABCedition");
            book.file = jsonObject.getString("file");                               //book content文件夹

            book.bookIconname = jsonObject.getString("bookIcon");
            book.pagestart = jsonObject.getInt("pagestart");
            book.readstart = jsonObject.getInt("readstart");
            book.f2 = jsonObject.getInt("f2");
            book.f3 = jsonObject.getInt("f3");
            book.netid = jsonObject.getString("_id");
            book.payed = jsonObject.getBoolean("payed");
            book.salesQT=jsonObject.getInt("salesQT");
            book.addition=jsonObject.getString("addition");
            book.amount=jsonObject.getString("amount");
            book.gift = jsonObject.getString("gift");
            book.giftQty = jsonObject.getInt("giftQty");
            book.featuresDES = jsonObject.getString("featuresDES");

           bookList.add(book);
        }
        return bookList;
    }
	
	/**
	 * Sends no parameters, so the request is just the controller path followed by "?". Each array
	 * element becomes one updata record, and all ten string keys must be present.
	 */
	public List getAPIVersionUpdate(String Controllers) throws Exception {

        JSONArray jsonArray = new JSONArray(webconnection(Controllers, null));
        List<DataMould.updata> collection = new ArrayList<DataMould.updata>();
        DataMould.updata document;
        JSONObject jsonObject;

        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.getJSONObject(i);
            document = new DataMould.updata();
            document.name = jsonObject.getString("name");
            document.platform = jsonObject.getString("platform");
            document.version = jsonObject.getString("version");
            document.versionName = jsonObject.getString("versionName");
            document.minSysReq = jsonObject.getString("minSysReq");
            document.memo = jsonObject.getString("memo");
            document.date = jsonObject.getString("date");
            document.size = jsonObject.getString("size");
            document.record = jsonObject.getString("record");
            document.site = jsonObject.getString("site");

            collection.add(document);
        }

        return collection;

	}

    /**
     * Fetches the order records for one device from the "orders" endpoint.
     */
    public List userOrders(String identID) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("identID", identID);

        JSONArray jsonArray = new JSONArray(webconnection("orders", parameters));
        JSONObject detial;
        List<DataMould.Orders> collection = new ArrayList<DataMould.Orders>();
        DataMould.Orders documents ;
        for (int i = 0; i < jsonArray.length(); i++) {
            detial = jsonArray.getJSONObject(i);
            documents=new DataMould.Orders();
            documents.order=detial.getString("order");
            documents.bookID = detial.getString("bookID");

            documents.bookName = detial.getString("bookName");
            // price is read as text and then parsed. A JSON value of 12 becomes "12" and parses,
            // but 12.5 becomes "12.5" and throws NumberFormatException.
            documents.price = Integer.parseInt(detial.getString("price"));
            documents.payType = detial.getString("payType");
            documents.payAccount = detial.getString("payAccount");
            documents.date = detial.getString("date");
            documents.identID = detial.getString("identID");
            documents.press = detial.getString("press");
            collection.add(documents);
        }

        return collection;

    }

    /**
     * Lists products filtered by type1 through the "products" endpoint; type1 is sent as its
     * toString text, so a null type1 throws NullPointerException while the URL is built.
     */
    public List getProducts(String type1) throws Exception {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("type1",type1);

        JSONArray jsonArray = new JSONArray(webconnection("products", parameters));
        JSONObject detial;
        List<DataMould.products> collection = new ArrayList<DataMould.products>();
        DataMould.products documents ;
        for (int i = 0; i < jsonArray.length(); i++) {
            detial = jsonArray.getJSONObject(i);
            documents=new DataMould.products();
            documents.type1=detial.getString("type1");
            documents.type2 = detial.getString("type2");

            documents.product_id = detial.getString("product_id");
            documents.product_name = detial.getString("product_name");
            documents.tag = detial.getString("tag");

            documents.aging=detial.getString("aging");
            documents.aging_unit = detial.getString("aging_unit");
            // price and reference_price go through the same text-then-int parse as in userOrders,
            // so decimal values throw. gift_qty stays a string.
            documents.price = Integer.parseInt(detial.getString("price"));
            documents.price_unit = detial.getString("price_unit");

            documents.reference_price = Integer.parseInt(detial.getString("reference_price"));
            documents.gift = detial.getString("gift");
            documents.gift_qty = detial.getString("gift_qty");
            documents.memo = detial.getString("memo");
            collection.add(documents);
        }

        return collection;
    }


    //  用户产品记录
    //identID 设备号
    public List getProdut_order(String identID,boolean payed) throws Exception {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("identID",identID);
        // The PAY filter is added only when payed is true; otherwise no transactionType parameter
        // is sent at all.
        if (payed) parameters.put("transactionType", "PAY");

        JSONArray jsonArray = new JSONArray(webconnection("product_order", parameters));
        JSONObject detial;
        List<DataMould.product_order> collection = new ArrayList<DataMould.product_order>();
        DataMould.product_order documents ;
        for (int i = 0; i < jsonArray.length(); i++) {
            detial = jsonArray.getJSONObject(i);
            documents=new DataMould.product_order();
            documents.identID=detial.getString("identID");
            documents.order = detial.getString("order");

            documents.product_id = detial.getString("product_id");
            documents.product_name = detial.getString("product_name");
            documents.price = Integer.parseInt(detial.getString("price"));

            documents.payType=detial.getString("payType");
            documents.payAccount = detial.getString("payAccount");
            documents.transactionID = detial.getString("transactionID");
            documents.transactionType = detial.getString("transactionType");

            documents.start_time = detial.getString("start_time");
            documents.end_time = detial.getString("end_time");
            documents.date = detial.getString("date");
            documents.gift = detial.getString("gift");

            documents.gift_qty = detial.getString("gift_qty");
            documents.status = detial.getString("status");
            documents.memo = detial.getString("memo");
            collection.add(documents);
        }

        return collection;
    }



    // 返回服务器应答的整数，失败时为0
    public static  int  postWebApi(String controller, ContentValues params) {

        // res stays 0 on every failure, so a server answer of 0 cannot be told apart from an
        // error.
        int res = 0;
        try {
            URL url = new URL("http://203.0.113.10:8089/api/" + controller );
            HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
            httpUrlConnection.setConnectTimeout(5000);
            // 设置是否从httpUrlConnection读入，默认情况下是true;
            httpUrlConnection.setDoInput(true);
            // 设置是否向httpUrlConnection输出
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            // Post 请求不能使用缓存
            httpUrlConnection.setUseCaches(false);

            httpUrlConnection
                    .setRequestProperty("ContentType",
                            "application/x-www-form-urlencoded");

            // Opening the output stream connects. The parameters are written next, before the
            // response is read.
            OutputStream outputStream = httpUrlConnection.getOutputStream();
            // 将参数转换为字符数组

            StringBuffer stringBuffer = new StringBuffer();
            // Keys whose value is null or empty are dropped. For {a:"1", b:""} the body is "a=1&".
            // Values are not encoded.
            for (String keyStr : params.keySet())   {
                if ((params.getAsString(keyStr)!=null) &&  (!params.getAsString(keyStr).isEmpty()))
                    stringBuffer.append(keyStr + "=" + params.getAsString(keyStr)+ "&");
            }

            // getBytes() uses the platform default charset, not the UTF-8 used to read the reply.
            outputStream.write(stringBuffer.toString().getBytes());
            outputStream.flush();
            outputStream.close();
            // 返回值
            res=Integer.parseInt(FileUtil.inputStream2string(httpUrlConnection.getInputStream(),"UTF-8"));
        } catch (Exception e) {
            res = 0;
        }

        return res;
    }


    /**
     * Sends one Orders object as the orderRow property of a SOAP insertOrder call. Returns "1"
     * whenever the call completes without an exception, whatever the service answers, and "0"
     * otherwise.
     */
    public String insertOrder(DataMould.Orders ordersList) {
        try {
            String NameSpace = "http://tempuri.org/sqlws2/";
            String methodname = "insertOrder";
            String SoapAction = NameSpace + methodname;

            SoapObject so = new SoapObject(NameSpace, methodname);
            so.addProperty("orderRow", ordersList);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

            envelope.bodyOut = so;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(so);
            // Registers the Orders class under the element name "orders" in the namespace, so
            // ksoap2 knows how to serialize ordersList. ordersList must be non-null, or getClass
            // throws and the method returns "0".
            envelope.addMapping(NameSpace, "orders", ordersList.getClass());
            HttpTransportSE ht = new HttpTransportSE("http://203.0.113.10/WebService/WebService2.asmx");
            ht.call(SoapAction, envelope);

            return "1";

        }
        catch (Exception ex)
        {
            Message msg = new Message();
            msg.obj = ex.getMessage();
            msg.what = -1;
            return "0";

        }

    }

	
	


  //获取网络图片，这里比较费流量，尽量压缩后保存在网上
    public static Bitmap getHttpBitmap(String imgHttpurl){
    	
    	// Stays null when the download fails with an IOException or when BitmapFactory cannot
    	// decode the bytes. Only IOException is caught; other runtime exceptions reach the caller.
    	Bitmap bitmap = null;
    	
        try {
            // 依据网络地址生成 URL
            URL myFileUrl = new URL(imgHttpurl);
            // 生成HttpURLConnection对象
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            // 连接超时时间：
            conn.setConnectTimeout(3000);//3秒
            // 获取网络图片并生成InputStream对象
            InputStream is = conn.getInputStream();
            // 生成Bitmap对象
            bitmap = BitmapFactory.decodeStream(is);
            // The stream is closed only on success; an exception after getInputStream skips both
            // closes.
            conn.disconnect();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Unpacks every entry of zipFile under folderPath with random access through ZipFile. The
     * first entry that resolves outside the folder throws IOException, and entries written before
     * it stay on disk.
     */
    public void upZipFile(File zipFile, String folderPath)throws IOException{
        File desDir = new File(folderPath);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
        // Entry names are read as GB2312 where the platform can (API 24); entries flagged as UTF-8 stay UTF-8.
        ZipFile zf = Build.VERSION.SDK_INT >= 24 ? new ZipFile(zipFile, Charset.forName("GB2312")) : new ZipFile(zipFile);
        Enumeration<?> entries =  zf.entries();
        while(entries.hasMoreElements()){
            ZipEntry entry = (ZipEntry)entries.nextElement();
            InputStream in = zf.getInputStream(entry);
            // ZipEntry.toString returns the entry name, so outPath names the same place as
            // desFile. It is tested only after creation, so a directory entry made just below is
            // recognized and skipped.
            String outPath = (folderPath + File.separator + entry).replaceAll("\\*", "/");
            //  目标文件
            String str=folderPath + File.separator + entry.getName();
            File desFile = new File(str);
            // An entry such as "../x" resolves outside desDir and is rejected before any file is
            // created for it.
            if (!isInsideDir(desDir, desFile)) {
                in.close();
                throw new IOException("Invalid zip entry: " + entry.getName());
            }
            // For a missing target, an empty file or directory is created first, along with its
            // parents, since archives may list a file before its folder.
            if (!desFile.exists()) {
                File fileParentDir = desFile.getParentFile();
                if (!fileParentDir.exists()) {
                    fileParentDir.mkdirs();
                }
                if (entry.isDirectory()) desFile.mkdirs(); else desFile.createNewFile();
            }
            if(new File(outPath).isDirectory()){
                in.close();
                continue;
            }
            // FileOutputStream truncates an existing file, so this method always overwrites,
            // unlike unZip with isReWrite false.
            OutputStream out = new FileOutputStream(desFile);
            byte[] buffer = new byte[1024];
            int realLength;
            // read returns -1 at the end of the entry, which ends the copy.
            while ((realLength = in.read(buffer)) >0 ) {
                out.write(buffer, 0, realLength);
            }
            in.close();
            out.close();
        }
        zf.close();
    }




    /**
     * Streams the archive entry by entry with ZipInputStream, so entry names are read as UTF-8.
     * isReWrite decides whether existing files and directories are written again; when it is
     * false, an existing file's bytes are skipped because getNextEntry moves past the unread data.
     */
    public static void unZip(File filename, String outputDirectory, boolean isReWrite) throws IOException {
        File file = new File(outputDirectory); // 打开输出目录
        // 如果目录不存在，则创建一个目录
        if (!file.exists()) {
            file.mkdirs();
        }

        InputStream inputStream = new FileInputStream(filename);   // 打开压缩文件
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = zipInputStream.getNextEntry();   // 读取一个进入点
        // 使用1K buffer
        byte[] buffer = new byte[1024];

        // 如果进入点为空说明已经遍历完所有压缩包中文件和目录
        while (zipEntry != null) {
            // 如果是一个目录
            if (zipEntry.isDirectory()) {
                file = new File(outputDirectory + File.separator + zipEntry.getName());
                // Directory and file entries are both checked against the output folder. An
                // escaping name closes the stream and throws, leaving earlier entries in place.
                if (!isInsideDir(new File(outputDirectory), file)) {
                    zipInputStream.close();
                    throw new IOException("Invalid zip entry: " + zipEntry.getName());
                }
                // 目录需要覆盖或者是目录不存在
                if (isReWrite || !file.exists()) {
                   file.mkdirs(); // 创建该目录
                }
            } else {
                // 如果是文件
                file = new File(outputDirectory + File.separator + zipEntry.getName());
                if (!isInsideDir(new File(outputDirectory), file)) {
                    zipInputStream.close();
                    throw new IOException("Invalid zip entry: " + zipEntry.getName());
                }
                // 文件需要覆盖或者是文件不存在
                if (isReWrite || !file.exists()) {
                    // Parents are created here because a file entry can come before its directory
                    // entry or have none at all.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    // 将压缩文件内容写入到这个文件中
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each file receives only its own bytes.
                    while ((count = zipInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                }
            }
            // 定位到下一个文件入口
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The separator-ended
     * prefix keeps a sibling such as base "/data/books2" from matching base "/data/books". The
     * equality test admits the folder itself, as for an entry named "./".
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

	
}
