/*
 * Provides a dialog that translates typed text through a web API and can speak English text
 * through an audio service. The translate button fetches JSON on a plain thread and hands the body
 * or the exception to handler_trans. That handler joins the translation, phonetics, dictionary
 * explanations and web phrases into transResult and stores translationShow. The read-aloud button
 * prefers translationShow when it starts with a Latin letter and otherwise uses the input; it
 * builds audioText, and getNetAudio checks that the URL answers 200 before starting AudioService
 * with it. resText and translationShow carry state between the two buttons.
 */
package com.garratec.abctest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garratec.abctest.CommonClass.AudioService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Translate extends AlertDialog {

    /**
     * Prefix for the speech request; the text to speak is appended to it directly.
     */
    final String audioUri="http://dict.youdao.com/dictvoice?audio=";
    EditText transText;
    TextView transResult;
    String audioText=""; //provide for res2voice
    String resText="";  //provide for translate input
    Context context; // provide for toast
    /**
     * Holds the last joined translation; handler_trans writes it and the read-aloud button reads
     * it.
     */
    String translationShow="";

    public Translate(Context context) {
		super(context);
		this.context=context;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_translate);

        transText=(EditText)findViewById(R.id.transText);
        transResult=(TextView)findViewById(R.id.transResult);

		Button button_res=(Button)findViewById(R.id.resAudio);
		button_res.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
				String inputText=transText.getText().toString().trim( );
                if ((inputText.isEmpty())) {
                    GlobalApp.makeshow(context, "没有输入内容我读不了！");
                    return;
                }
                // When the input differs from the last input read aloud, and something had been
                // read before, the stored translation is dropped. Example: translate "hello"
                // first, then press read; resText is still empty, so translationShow stays and
                // resText becomes "hello".
                if(resText.equals(inputText)==false){
                    if(resText.isEmpty()==false){
                        translationShow="";
                    }
                    resText=inputText;
                }
                //test whether the first characters is English
                Pattern p=Pattern.compile("[a-zA-Z]");
                // Only the first character is checked. Continuing the example, a translation
                // starting with a Chinese character fails the pattern, so the input "hello" is
                // read instead. An input starting with a digit or a non-Latin character shows a
                // message and stops.
                if(translationShow.isEmpty()==false && p.matcher(translationShow.substring(0,1)).matches()){
                        audioText=audioUri+translationShow;
                }else{
                    Matcher m=p.matcher(resText.substring(0,1));
                    if(m.matches())
                        audioText=audioUri+resText;
                    else{
                        GlobalApp.makeshow(context, "我只会读英语！");
                        return;
                    }
                }

                new getNetAudio().execute(audioText);
            }
        });

        Button button_trans=(Button)findViewById(R.id.transBut);
        button_trans.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                final String transtr=transText.getText( ).toString().trim();
                if(transtr.isEmpty()){
                    transResult.setText(getContext().getString(R.string.transInputEmpty));
                }
                else if(transtr.trim().length()>199){
                    transResult.setText(getContext().getString(R.string.transInputlong));
                }
                else{
                    // Network I/O runs off the UI thread. Results come back only through
                    // handler_trans messages: what 1 carries the response text and what 2 carries
                    // the exception.
                    new Thread(){
                        // inner class
                        public void run(){
                            try{
                                String transAdr="http://fanyi.youdao.com/openapi.do?keyfrom=YOUR_KEYFROM&key=YOUR_API_KEY&type=data&doctype=json&version=1.1&q=";
                                URL url=new URL(transAdr+URLEncoder.encode(transtr,"UTF-8"));
                                URLConnection connection=url.openConnection();
                                InputStream is=connection.getInputStream();
                                InputStreamReader isr=new InputStreamReader(is, Charset.forName("UTF-8"));
                                BufferedReader br=new BufferedReader(isr);
                                String line,tmpLine="";
                                while((line=br.readLine())!=null) tmpLine+=line;
                                br.close();
                                // 获取Handler对象
                                Message message=handler_trans.obtainMessage(1,tmpLine);
                                // 存入Message中
                                message.obj=tmpLine;
                                //向Handler发送消息
                                handler_trans.sendMessage(message);
                            }
                            catch(Exception e){
                                // 获取Handler对象
                                Message message=handler_trans.obtainMessage(2,e);
                                // 存入Message中
                                message.obj=e;
                                handler_trans.sendMessage(message);
                            }
                        }
                    }.start();

                }
            }


        });
    }

    /**
     * Handler() binds to the looper of the thread that constructs the dialog, so handleMessage
     * updates transResult on that thread.
     */
    private Handler handler_trans=new Handler(){
        public void handleMessage(Message msg){
            String showText="";
            switch(msg.what){
                case 1:
                    try{
                        JSONObject object=new JSONObject(msg.obj.toString());
                        String phoneticShow="";
                        String webShow="";
                        String explainsStr="";
                        // Reset for each response, so text from the previous query does not carry
                        // into this one.
                        translationShow="";
                        String phonetic=null,usPhonetic=null,ukPhonetic=null;
                        //translation须进行join
                        if(object.isNull("translation")==false){
                            JSONArray translationArray=object.getJSONArray("translation");
                            for(int i=0;i<translationArray.length();i++){
                                if(i>0) translationShow+="; "+translationArray.getString(i);
                                else translationShow+=translationArray.getString(i);
                            }
                        }


                        //decide the basic contents ought to be show
                        if(object.isNull("basic")==false){
                            JSONObject jsonobject=object.getJSONObject("basic");
                            //phonetic
                            if(jsonobject.isNull("phonetic")==false)
                                phonetic=jsonobject.getString("phonetic");
                            // A uk-phonetic entry sets phonetic to empty, which sends the merge
                            // step below to the translation-first layout. Example: phonetic a, uk
                            // b and us c give phoneticShow "英音:\tb\n美音:\tc".
                            if(jsonobject.isNull("uk-phonetic")==false){
                                ukPhonetic=jsonobject.getString("uk-phonetic");
                                phonetic="";
                            }
                            if(jsonobject.isNull("us-phonetic")==false)
                                usPhonetic=jsonobject.getString("us-phonetic");
                            if(phonetic!=null) phoneticShow+=phonetic;
                            if(usPhonetic!=null) phoneticShow=phonetic+"英音:\t"+ukPhonetic;
                            if(ukPhonetic!=null) phoneticShow+="\n美音:\t"+usPhonetic;

                            //basic explains
                            if(jsonobject.isNull("explains")==false){
                                JSONArray array=jsonobject.getJSONArray("explains");
                                for(int i=0;i<array.length();i++){
                                    String obj=array.getString(i);
                                    // Explanations that already contain the joined translation are
                                    // skipped, so that text is not repeated.
                                    if(obj.contains(translationShow)==false) explainsStr+=obj+"\n";
                                }
                            }
                        }
                        // web show
                        if(object.isNull("web")==false){
                            JSONArray web=object.getJSONArray("web");
                            for(int i=0;i<web.length();i++){
                                // Each web entry becomes "key: v1; v2", and entries are separated
                                // by newlines.
                                if(i>0) webShow+="\n"+web.getJSONObject(i).getString("key")+": ";
                                else webShow+=web.getJSONObject(i).getString("key")+": ";

                                JSONArray webValue=web.getJSONObject(i).getJSONArray("value");
                                for(int ii=0;ii<webValue.length();ii++){
                                    if(ii>0) webShow+="; "+webValue.getString(ii);
                                    else webShow+=webValue.getString(ii);
                                }
                            }
                        }

                        // merge part
                        if(phonetic!=null && usPhonetic==null && ukPhonetic==null){
                            if(phoneticShow.isEmpty()==false) showText+="["+phoneticShow+"]\n";
                            if(translationShow.isEmpty()==false) showText+=translationShow;
                        }else{
                            if(translationShow.isEmpty()==false) showText+=translationShow;
                            if(phoneticShow.isEmpty()==false) showText+="\n"+phoneticShow;
                        }

                        if(explainsStr.isEmpty()==false) showText+="\n"+explainsStr;
                        if(webShow.isEmpty()==false) showText+="\n"+webShow;

                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                    break;

                case 2: GlobalApp.makeshow(context, getContext().getString(R.string.transInvalid));
                    break;
            }
            // Runs for every message, so an error response also clears the previous result.
            transResult.setText(showText);

        }
    };

    /**
     * Checks that the speech URL answers before it is played. Returns the URL itself on HTTP 200
     * and "NO" otherwise; the two cannot clash, because every URL starts with the prefix.
     */
    class getNetAudio extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... params) {
            String res_output="NO";
            try{
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Only the connect step is limited, to 3 seconds; any exception leaves the default
                // "NO".
                connection.setConnectTimeout(3000);
                connection.connect( );
                if(connection.getResponseCode()==200) res_output=params[0];
                else res_output="NO";
            }catch (Exception e){ }

            return res_output;
        }

        @Override
        protected void onPostExecute(String response) {
            if(response.equals("NO")) GlobalApp.makeshow(context.getApplicationContext(), "网络不给力,未能返回语音");
            else{
                Intent intent=new Intent(context, AudioService.class);
                intent.putExtra("query", response);
                // The audio service receives the checked URL under the "query" extra.
                context.startService(intent);
            }
        }
    }

}//end of translate class
