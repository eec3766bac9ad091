/*
 * Tests the chat screens, spoken practice, the translate dialog, read-aloud and the web-page
 * screens, each reached from Loading or the reader's drawer. offline sets the JVM's HTTP and HTTPS
 * proxy ports to 1 for the span of a block, then sets them back to stub.port (18089 if unset), so
 * network failures can be forced in the middle of a test. type and ask fill in and send the chat
 * and translate inputs. The checks read chat_c.chatData, toasts, started intents, the service's
 * player and loaded WebView URLs.
 */
package com.garratec.abctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.abctest.CommonClass.AudioService;
import com.garratec.abctest.WebService.DataMould;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/** Translate, chat and the web pages. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class TalkTest {
    /** Runs code while no proxy answers, as when the network is gone. */
    static void offline(Runnable code) {
        // Requests made through port 1 get no answer from a proxy, so they fail as they would with
        // no network.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
        try {
            code.run();
        } finally {
            // Restoring in finally keeps a failed assertion inside the block from leaving later
            // code offline.
            System.setProperty("http.proxyPort", Integer.getInteger("stub.port", 18089).toString());
            System.setProperty("https.proxyPort", Integer.getInteger("stub.port", 18089).toString());
        }
    }

    static ArrayList<Object> lines(chat_c chat) {
        // Reads the activity's list directly. spokenPractice passes a chat_e here, which the
        // compiler accepts only if chat_e is a chat_c.
        return chat.chatData;
    }

    static void type(chat_c chat, String line) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(line);
        chat.findViewById(R.id.chat_send).performClick();
    }

    @Test
    public void typedLinesGetTheChatbotsRepliesInNumberedTurns() throws Exception {
        Host.device();
        Loading loading = Host.start();
        loading.findViewById(R.id.loading_chatC).performClick();
        chat_c chat = Host.next(loading);
        type(chat, "Hello");
        // Each sent line adds the user's line and then the reply, so two lines give four entries.
        Host.waitFor(() -> lines(chat).size() == 2);
        type(chat, "What is your name?");
        Host.waitFor(() -> lines(chat).size() == 4);
        DataMould.chat_my second = (DataMould.chat_my) lines(chat).get(2);
        // The user's second line is numbered 2, and its row view shows the same number.
        assertEquals(2, second.chatMy_lineNo);
        assertEquals("Hello! How are you today?", ((DataMould.chat_opposite) lines(chat).get(1)).opposite);
        assertEquals("My name is Clever. What is your name?", ((DataMould.chat_opposite) lines(chat).get(3)).opposite);
        ListView list = chat.findViewById(R.id.chat_list);
        assertEquals("2", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.chat_my_lineNo)).getText().toString());

        // Offline, the sent line is still added but no reply comes, only a toast, which leaves
        // five entries.
        offline(() -> {
            type(chat, "Are you there?");
            Host.waitFor(() -> chat.getString(R.string.noneNetwork).equals(Host.lastToast()));
        });
        assertEquals(5, lines(chat).size());
    }

    @Test
    public void spokenPracticeEndsWithItsStatistics() throws Exception {
        MainActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.chat_en).performClick();
        chat_e chat = Host.next(reader);
        chat.findViewById(R.id.chat_voice).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("my name is Tom")));
        // The shadow recognizer delivers the phrase as if spoken, and it gets a reply like a typed
        // line.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Host.waitFor(() -> lines(chat).size() == 2);
        assertEquals("Nice to meet you, Tom!", ((DataMould.chat_opposite) lines(chat).get(1)).opposite);
        // Back opens a dialog listing the count and the sentences practised, and its second button
        // finishes the chat.
        chat.onBackPressed();
        Dialog stats = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) stats.findViewById(R.id.chat_e_statistics_context)).getText().toString().startsWith("本次练习了 1 句英语\n1. my name is Tom"));
        stats.findViewById(R.id.chat_e_statistics_secondBt).performClick();
        assertTrue(chat.isFinishing());

        ((ListView) reader.findViewById(R.id.list_drawerLayout)).performItemClick(null, 5, 5);
        assertEquals(chat_c.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    static Translate translate(Loading loading) {
        loading.findViewById(R.id.loading_Trans).performClick();
        // The translate tile shows a dialog, not an activity, so the latest dialog is taken.
        return (Translate) ShadowDialog.getLatestDialog();
    }

    static String ask(Translate dialog, String text) {
        ((EditText) dialog.findViewById(R.id.transText)).setText(text);
        TextView result = dialog.findViewById(R.id.transResult);
        // Resetting the result to an ellipsis makes any change mean an answer arrived, even an
        // empty one.
        result.setText("…");
        dialog.findViewById(R.id.transBut).performClick();
        Host.waitFor(() -> !result.getText().toString().equals("…"));
        return result.getText().toString();
    }

    @Test
    public void translateChecksItsInputAndShowsTheServicesAnswer() throws Exception {
        Host.device();
        Loading loading = Host.start();
        Translate dialog = translate(loading);
        assertEquals(loading.getString(R.string.transInputEmpty), ask(dialog, "  "));
        // Blank input and a 200-character input are both refused, with their messages shown in the
        // result field.
        assertEquals(loading.getString(R.string.transInputlong), ask(dialog, new String(new char[200]).replace('\0', 'a')));
        // A single word gets its phonetic line before the meaning, while a sentence gets only the
        // translation.
        assertEquals("[həˈləʊ]\n你好", ask(dialog, "hello"));
        assertEquals("我看见一个红色的风筝", ask(dialog, "I see a red kite"));
        // With no network the result is empty and a toast says the translation is invalid.
        offline(() -> assertEquals("", ask(dialog, "cat")));
        assertEquals(loading.getString(R.string.transInvalid), Host.lastToast());
    }

    @Test
    public void readAloudStartsTheVoiceServiceWhichPlaysIt() throws Exception {
        Host.device();
        Loading loading = Host.start();
        Translate dialog = translate(loading);
        ask(dialog, "hello");
        dialog.findViewById(R.id.resAudio).performClick();
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent voice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("http://dict.youdao.com/dictvoice?audio=hello", voice.getStringExtra("query"));
        // The service is started by hand with the captured intent, and its private player is read
        // by reflection to see playback begin.
        AudioService service = Robolectric.buildService(AudioService.class, voice).create().startCommand(0, 1).get();
        java.lang.reflect.Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        Host.waitFor(() -> {
            try {
                return ((MediaPlayer) player.get(service)).isPlaying();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        ((EditText) dialog.findViewById(R.id.transText)).setText("你好");
        dialog.findViewById(R.id.resAudio).performClick();
        // Chinese text is refused with a toast.
        assertEquals("我只会读英语！", Host.lastToast());
    }

    @Test
    public void theReadersDrawerOpensTranslateAndTheWebPages() throws Exception {
        MainActivity reader = ReaderTest.openReader();
        ListView drawer = reader.findViewById(R.id.list_drawerLayout);
        // Drawer position 4 opens the translate dialog, 3 the English page and 2 the search page.
        drawer.performItemClick(null, 4, 4);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Translate);
        drawer.performItemClick(null, 3, 3);
        Host.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Activity_EnWeb english = Host.next(reader);
        assertEquals("http://203.0.113.10/WebService/english.html", shadowOf((WebView) english.findViewById(R.id.web_view)).getLastLoadedUrl());
        drawer.performItemClick(null, 2, 2);
        Host.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Activity_SoWeb search = Host.next(reader);
        assertEquals("https://wap.sogou.com/", shadowOf((WebView) search.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void withoutABrowserTheUpdateSiteOpensInTheApp() throws Exception {
        Host.device();
        Host.start();
        Updata updata = Robolectric.buildActivity(Updata.class).setup().get();
        // The update record is filled in asynchronously, so the test waits for it before pressing
        // check.
        Host.waitFor(() -> ((TextView) updata.findViewById(R.id.record)).length() > 0);
        // With activity checks on, starting an intent that no activity handles fails, so the check
        // button must fall back to the in-app page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        updata.findViewById(R.id.bt_check).performClick();
        Host.waitFor(() -> shadowOf(updata).peekNextStartedActivity() != null);
        Activity_UpdateWeb site = Host.next(updata);
        assertEquals(GlobalApp.updataHttp, shadowOf((WebView) site.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void webTilesCheckTheSearchSiteFirst() throws Exception {
        Host.device();
        Loading loading = Host.start();
        offline(() -> {
            // Offline, the search tile shows only the no-network toast, and online it starts
            // Activity_SoWeb after its check.
            loading.findViewById(R.id.loading_webSo).performClick();
            Host.waitFor(() -> loading.getString(R.string.noneNetwork).equals(Host.lastToast()));
        });
        loading.findViewById(R.id.loading_webSo).performClick();
        Host.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(Activity_SoWeb.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        loading.findViewById(R.id.loading_News).performClick();
        // The news tile starts Activity_EnWeb straight away, so no wait is needed.
        assertEquals(Activity_EnWeb.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }
}
