/*
 * Tests the pop game started from the launcher and from the reader, a page from which the game
 * must not start, and the line matcher on its own. accept, say and play act for the user: accept
 * confirms the start dialog, say delivers recognised speech to the latest SpeechRecognizer, and
 * play pops every bubble of the page before answering the end dialog. The result code the game
 * sets is then passed back to the caller, to check what the caller opens next.
 */
package com.garratec.abctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pop game, from its three starts. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class PopGameTest {
    /** Accepts the start dialog and opens the game the caller asked for. */
    static PopGame accept(Activity caller) {
        GlobalApp.DialogTwo.findViewById(R.id.dialog_positive_bt).performClick();
        // The game is started for a result; peek leaves the intent queued, so the test can fetch
        // it again later to send the result back.
        Intent game = shadowOf(caller).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PopGame.class, game).setup().get();
    }

    static void say(String... heard) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        // Results go to the most recently created recogniser, so the game must already have made
        // one before say is called.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    static int bubbles(PopGame game) {
        return ((GridView) game.findViewById(R.id.popgame_bubbles)).getAdapter().getCount();
    }

    /** Pops every bubble of page 6 and answers the end dialog with the given button. */
    static void play(PopGame game, int button) {
        // Three bubbles to start; "the cat" pops one, leaving two; neither alternative in the
        // second result matches; the last two lines pop the rest despite their case and final
        // period.
        assertEquals(3, bubbles(game));
        say("the cat");
        assertEquals(2, bubbles(game));
        say("hello there", "good night");
        assertEquals(2, bubbles(game));
        say("I see a red kite.");
        say("WE LIKE TO SING");
        assertEquals(0, bubbles(game));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // The game finishes only after the dialog button is handled, so waitFor drains the looper
        // until it does.
        Host.waitFor(game::isFinishing);
    }

    @Test
    public void fromLoadingTheEndOfATrialOffersThePayWindow() throws Exception {
        Host.device();
        Loading loading = Host.start();
        loading.findViewById(R.id.loading_popGame).performClick();
        PopGame game = accept(loading);
        assertEquals(GlobalApp.systemGiftBook, ((android.widget.TextView) game.findViewById(R.id.title_text)).getText().toString());
        // The positive button gives result 111, and the launcher answers that result by showing
        // the pay window.
        play(game, DialogInterface.BUTTON_POSITIVE);
        assertEquals(111, shadowOf(game).getResultCode());
        Intent sent = shadowOf(loading).getNextStartedActivityForResult().intent;
        // The result has to be delivered against the exact intent the game was started with, so
        // that intent is fetched from the caller first.
        shadowOf(loading).receiveResult(sent, 111, null);
        assertTrue(GlobalApp.payWindows.isShowing());
    }

    @Test
    public void fromTheReaderTheEndCanLeadToTheBookstore() throws Exception {
        MainActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.popGame).performClick();
        PopGame game = accept(reader);
        play(game, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(112, shadowOf(game).getResultCode());
        Intent sent = shadowOf(reader).getNextStartedActivityForResult().intent;
        shadowOf(reader).receiveResult(sent, 112, null);
        assertEquals(Bookstore.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawerRowNeedsThreeLinesOnThePage() throws Exception {
        MainActivity reader = ReaderTest.openReader();
        // After one page turn, the drawer row at position 6 opens the game's start dialog;
        // accepting it must only show a toast and start no game.
        reader.findViewById(R.id.page_next).performClick();
        ((ListView) reader.findViewById(R.id.list_drawerLayout)).performItemClick(null, 6, 6);
        GlobalApp.DialogTwo.findViewById(R.id.dialog_positive_bt).performClick();
        assertEquals("当前页面无可用数据，请翻到其它页试试", Host.lastToast());
        // Every started activity is drained and checked, so none of them may be the game.
        for (Intent started; (started = shadowOf(reader).getNextStartedActivity()) != null; ) {
            assertNotEquals(PopGame.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aSpokenLineMatchesItsBubbleWholeOrInPart() {
        List<String> lines = Arrays.asList("I see a red kite", "The cat is on the mat");
        // Matching ignores case and punctuation, and a part of a line also matches, as "on the
        // MAT" gives index 1. "he" gives -1 although "the" contains it, so parts match on whole
        // words; words taken from two different lines also give -1.
        assertEquals(1, PopGame.match(lines, "The cat is on the mat."));
        assertEquals(1, PopGame.match(lines, "on the MAT"));
        assertEquals(0, PopGame.match(lines, "red, kite!"));
        assertEquals(-1, PopGame.match(lines, "red cat"));
        assertEquals(-1, PopGame.match(lines, "he"));
        assertEquals(-1, PopGame.match(lines, "..."));
    }
}
