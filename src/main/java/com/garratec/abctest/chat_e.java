/*
 * Adds speech input to chat_c. The voice button starts the recognizer through Common.listen, and
 * the first recognition alternative is sent just like a typed line. Back does not leave directly:
 * it shows a statistics dialog that lists each numbered line the user sent, and only the dialog's
 * second button finishes the activity.
 */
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
public class chat_e extends chat_c {
    final RecognitionListener hearing = new Common.SpeechResults() {
        public void onResults(Bundle results) {
            chat_e.this.onResults(results);
        }
    };

    /**
     * Made by Common.listen on the first voice press and destroyed in onDestroy.
     */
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
                recognizer = Common.listen(chat_e.this, recognizer, hearing);
            }
        });
    }

    /** A spoken line, as the recognizer heard it. */
    void onResults(Bundle results) {
        ArrayList<String> lines = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top alternative is used; a result without alternatives sends nothing.
        if (lines != null && !lines.isEmpty()) send(lines.get(0));
    }

    @Override
    public void onBackPressed() {
        // Lists only chat_my entries, the user's own lines, as for example "1. hello"; replies are
        // skipped.
        StringBuilder practised = new StringBuilder(String.format("本次练习了 %d 句英语\n", lineNo));
        for (Object line : chatData) {
            if (line instanceof DataMould.chat_my) practised.append(((DataMould.chat_my) line).chatMy_lineNo).append(". ").append(((DataMould.chat_my) line).chatMy).append('\n');
        }
        new chat_e_statistics(this, practised.toString(), getString(R.string.continuePractice), new chat_e_statistics.onchat_e_statisticsListener() {
            @Override
            public void onClick(View view) {
                // Any other button in the dialog keeps the chat open.
                if (view.getId() == R.id.chat_e_statistics_secondBt) finish();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }
}
