/*
 * Builds the bubble list from the bundle of page rows passed in, keeping column 7 of each row
 * whose column 0 equals bookInfo[2], and shows the bubbles in a grid. Each recognizer result goes
 * through onResults, which tries the alternatives in order against the bubbles. A hit removes that
 * bubble and counts as right, and a miss counts as wrong. Listening restarts until no bubble is
 * left, and then the score dialog appears. Common.listen creates the recognizer on first use, and
 * it is destroyed with the activity.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 泡泡大战: the English lines of the current page float as bubbles; reading a bubble's English
 * aloud, or a part of it, pops that bubble. Result 111 asks the caller for the pay window, 112 for
 * the bookstore.
 */
public class PopGame extends Activity {
    /**
     * Kept in a field so the same object is handed to Common.listen each time; it forwards results
     * to this activity's onResults.
     */
    final RecognitionListener hearing = new Common.SpeechResults() {
        public void onResults(Bundle results) {
            PopGame.this.onResults(results);
        }
    };

    ArrayList<String> bubbles = new ArrayList<>();
    ArrayAdapter<String> adapter;
    SpeechRecognizer recognizer;
    String[] bookInfo;
    int right = 0, wrong = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_game);
        Intent intent = getIntent();
        bookInfo = intent.getStringArrayExtra("bookInfo");
        Bundle pageTexts = intent.getBundleExtra("pageTexts");
        // Rows sit under consecutive keys Coordinate0, Coordinate1 and so on. The loop stops at
        // the first missing index, so rows after a gap are not read.
        for (int i = 0; pageTexts.containsKey("Coordinate" + i); i++) {
            String[] row = pageTexts.getStringArray("Coordinate" + i);
            if (row[0].equals(bookInfo[2]) && !row[7].isEmpty()) bubbles.add(row[7]);
        }
        byte[] icon = intent.getByteArrayExtra("bookIcon");
        if (icon != null) ((ImageView) findViewById(R.id.popgame_bookIcon)).setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
        ((TextView) findViewById(R.id.title_text)).setText(bookInfo[0]);
        findViewById(R.id.title_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                finish();
            }
        });
        findViewById(R.id.popgame_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listen();
            }
        });
        adapter = new ArrayAdapter<>(this, R.layout.popgame_bubble, bubbles);
        ((GridView) findViewById(R.id.popgame_bubbles)).setAdapter(adapter);
        listen();
    }

    void listen() {
        recognizer = Common.listen(this, recognizer, hearing);
    }

    /** Words compared without case or punctuation. */
    private static String words(String text) {
        // Padding with single spaces makes contains match whole words only: spoken "cat" becomes "
        // cat ", which is found in " the cat sat " but not in " category ".
        return " " + Common.StringDelPunctuation(text).toLowerCase().replaceAll("\\s+", " ").trim() + " ";
    }

    /**
     * The first bubble whose words hold the spoken words whole, as the full line or a run of its
     * words; -1 when none does.
     */
    static int match(List<String> bubbles, String spoken) {
        String said = words(spoken);
        // Blank or punctuation-only speech would reduce to two spaces; this guard rejects it
        // before any bubble is tried.
        if (said.trim().isEmpty()) return -1;
        for (int i = 0; i < bubbles.size(); i++) {
            if (words(bubbles.get(i)).contains(said)) return i;
        }
        return -1;
    }

    /** A spoken line, as the recognizer heard it. */
    void onResults(Bundle results) {
        List<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        int hit = -1;
        // Stops at the first alternative that matches any bubble; a null list counts as a miss.
        for (int i = 0; heard != null && i < heard.size() && hit < 0; i++) hit = match(bubbles, heard.get(i));
        if (hit < 0) {
            wrong++;
            GlobalApp.playsoundeffect("wrong");
            listen();
            return;
        }
        right++;
        // The same list backs the adapter, so notifying it redraws the grid without the popped
        // bubble.
        bubbles.remove(hit);
        adapter.notifyDataSetChanged();
        if (!bubbles.isEmpty()) {
            GlobalApp.playsoundeffect("right");
            listen();
        } else {
            GlobalApp.playsoundeffect("winner");
            showEnding();
        }
    }

    private void showEnding() {
        String text = String.format("全部泡泡都消除了！\n读对 %d 次，读错 %d 次", right, wrong);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.popGame).setCancelable(false);
        // When the book's type text marks it as a trial, the dialog adds pay and bookstore
        // buttons, which return 111 or 112 to the caller. Close sets no result.
        if (bookInfo[1].contains("试用") || bookInfo[1].contains("体验")) {
            builder.setMessage(text + "\n当前课本为试用版，购买正版可使用全部课文")
                    .setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(111);
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.bookstore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(112);
                            finish();
                        }
                    });
        } else {
            builder.setMessage(text);
        }
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer made by Common.listen.
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }
}
