package com.garratec.abctest;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;

import com.garratec.abctest.WebService.DataMould;

import java.util.ArrayList;

/**
 * English speaking practice: the chat of chat_c, with lines spoken through the speech recognizer
 * as well as typed. Leaving shows chat_e_statistics with what was practised.
 */
public class chat_e extends chat_c implements RecognitionListener {
    SpeechRecognizer recognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View voice = findViewById(R.id.chat_voice);
        voice.setVisibility(View.VISIBLE);
        voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                recognizer = Common.listen(chat_e.this, recognizer, chat_e.this);
            }
        });
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> lines = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (lines != null && !lines.isEmpty()) send(lines.get(0));
    }

    @Override
    public void onError(int error) {
        GlobalApp.playsoundeffect("error");
    }

    @Override
    public void onBackPressed() {
        StringBuilder practised = new StringBuilder(String.format("本次练习了 %d 句英语\n", lineNo));
        for (Object line : chatData) {
            if (line instanceof DataMould.chat_my) practised.append(((DataMould.chat_my) line).chatMy_lineNo).append(". ").append(((DataMould.chat_my) line).chatMy).append('\n');
        }
        new chat_e_statistics(this, practised.toString(), getString(R.string.continuePractice), new chat_e_statistics.onchat_e_statisticsListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.chat_e_statistics_secondBt) finish();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }

    public void onReadyForSpeech(Bundle params) {}
    public void onBeginningOfSpeech() {}
    public void onRmsChanged(float rmsdB) {}
    public void onBufferReceived(byte[] buffer) {}
    public void onEndOfSpeech() {}
    public void onPartialResults(Bundle partialResults) {}
    public void onEvent(int eventType, Bundle params) {}
}
