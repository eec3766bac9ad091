/*
 * Typed chat. send numbers each non-empty line, appends it to the list shared with chat_Adapter
 * and starts a chatReply task. That task fetches the reply by adding the URL-encoded line to
 * GlobalApp.chatEn_res and reads the "output" field of the JSON answer. The reply is appended on
 * the main thread; when there is none, a network toast and an error sound come instead. The voice
 * button is hidden here, and chat_e shows it.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.abctest.FileUtil.FileUtil;
import com.garratec.abctest.WebService.DataMould;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * AI chat, typed. Each line goes to the chatbot address GlobalApp.chatEn_res and its reply is
 * shown under it. chat_e adds spoken lines to this.
 */
public class chat_c extends Activity {
    ArrayList<Object> chatData = new ArrayList<>();
    chat_Adapter adapter;
    EditText input;
    /**
     * Counts sent lines; it is the number shown with each line and the total that chat_e reports.
     */
    int lineNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ((TextView) findViewById(R.id.title_text)).setText(getTitle());
        findViewById(R.id.title_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                // Goes through onBackPressed rather than finish, so a subclass's back handling
                // also runs for the close button.
                onBackPressed();
            }
        });
        adapter = new chat_Adapter(this, chatData);
        ((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);
        input = findViewById(R.id.chat_input);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                send(input.getText().toString().trim());
                input.setText("");
            }
        });
        findViewById(R.id.chat_voice).setVisibility(View.GONE);
    }

    /** Shows the line with its number and asks the chatbot for the reply. */
    void send(String line) {
        // Blank input, after the caller's trim, adds nothing and sends nothing.
        if (line.isEmpty()) return;
        DataMould.chat_my my = new DataMould.chat_my();
        my.chatMy = line;
        my.chatMy_lineNo = ++lineNo;
        chatData.add(my);
        adapter.notifyDataSetChanged();
        new chatReply().execute(line);
    }

    class chatReply extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // The encoded line is appended directly, so chatEn_res must end where the query
                // value begins.
                URL url = new URL(GlobalApp.chatEn_res + URLEncoder.encode(params[0], "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6000);
                // A non-200 status, like any exception, yields null, which onPostExecute turns
                // into the no-network message.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                return new JSONObject(FileUtil.inputStream2string(conn.getInputStream(), "UTF-8")).getString("output");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            if (reply == null) {
                GlobalApp.makeshow(chat_c.this, getString(R.string.noneNetwork));
                GlobalApp.playsoundeffect("error");
                return;
            }
            DataMould.chat_opposite opposite = new DataMould.chat_opposite();
            opposite.opposite = reply;
            chatData.add(opposite);
            adapter.notifyDataSetChanged();
        }
    }
}
