/*
 * Tests paying from the reader and from the bookstore, the help, feedback and update screens, and
 * the web-service client, all against the stub server that Host.device() starts. The payment
 * gateway is a static function each test may swap; "SUCCESS" makes a payment complete. Effects on
 * the server are checked through the stub's recorded orders, feedback and request lines. Because
 * the app sends these off the main thread, the checks wait for them with Host.waitFor.
 */
package com.garratec.abctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratec.abctest.CommonClass.PayProduct;
import com.garratec.abctest.WebService.BookMould;
import com.garratec.abctest.WebService.Conection;
import com.garratec.abctest.WebService.DataMould;
import com.garratec.abctest.WebService.WSHelper;
import com.garratec.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import cn.beecloud.BCPay;

/** Buying, help, feedback, the version update, and the SOAP and account calls. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class PurchaseTest {
    @After
    public void unpaid() {
        // Runs after every test, so a success set by one test cannot carry over into the next.
        BCPay.gateway = params -> "FAIL";
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theReadersPayButtonPostsAnOrderButThePaymentLeavesATrial() throws Exception {
        StubServer server = Host.device();
        MainActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.paybook).performClick();
        View pay = GlobalApp.payWindows.getContentView();
        assertEquals("18.0", text(pay, R.id.paytype_price));
        assertEquals("1.0", text(pay, R.id.pay_giftQty));
        assertEquals("付款后课本自动转为为正版可使用更多内容", text(pay, R.id.payHint));

        // This first payment button only shows a toast here and leaves the pay window open.
        pay.findViewById(R.id.wechat).performClick();
        assertEquals(reader.getString(R.string.NoweixinHint), Host.lastToast());
        assertTrue(GlobalApp.payWindows.isShowing());

        pay.findViewById(R.id.alipay).performClick();
        // The second button closes the window and nulls GlobalApp.payWindows before the order is
        // posted.
        assertNull(GlobalApp.payWindows);
        Host.waitFor(() -> server.orders.size() == 1);
        Map<String, String> order = server.orders.get(0);
        assertEquals("DRYiLinEnG103101S", order.get("bookID"));
        // The order number is the book id followed by thirteen digits.
        assertTrue(order.get("order").matches("DRYiLinEnG103101S\\d{13}"));
        // The price is posted as 1800 for the 18.0 shown, a factor of 100.
        assertEquals("1800", order.get("price"));
        assertEquals(Host.DEVICE, order.get("identID"));
        // A condition that holds at once idles the main looper a single time, letting the
        // gateway's "FAIL" reach the reader, which stays in the trial state.
        Host.waitFor(() -> true);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.paybook).getVisibility());
        assertEquals(" 试用", text(reader.findViewById(R.id.MainLayout), R.id.bookType));
    }

    @Test
    public void aPaymentTheServerConfirmsTurnsTheBookFull() throws Exception {
        StubServer server = Host.device();
        MainActivity reader = ReaderTest.openReader();
        BCPay.gateway = params -> "SUCCESS";
        // Paid entries take the form device id, slash, book id.
        server.paid.add(Host.DEVICE + "/DRYiLinEnG103101S");
        reader.findViewById(R.id.paybook).performClick();
        GlobalApp.payWindows.getContentView().findViewById(R.id.alipay).performClick();
        // The pay button turning invisible shows that the confirmed payment has reached the
        // reader.
        Host.waitFor(() -> reader.findViewById(R.id.paybook).getVisibility() == View.INVISIBLE);
        assertEquals("正版", text(reader.findViewById(R.id.MainLayout), R.id.bookType));
        assertEquals(reader.getString(R.string.payedThanks), Host.lastToast());
    }

    @Test
    public void theStoresPayButtonOpensThePayWindowForItsBook() throws Exception {
        StubServer server = Host.device();
        Bookstore store = StoreTest.openStore(Host.start());
        View row = StoreTest.row(store, "YLEN5A.abc");
        row.findViewById(R.id.bookstorelist_downloadButton).performClick();
        // The store's pay window is read as the latest popup window.
        View pay = Host.popup().getContentView();
        assertEquals("20.0", text(pay, R.id.paytype_price));
        assertEquals("支付完成后 请下载课本然后打开使用", text(pay, R.id.payHint));
        pay.findViewById(R.id.alipay).performClick();
        Host.waitFor(() -> server.orders.size() == 1);
        assertEquals("YLEN5A", server.orders.get(0).get("bookID"));
        // Paying from the store leaves the store open.
        assertFalse(store.isFinishing());
    }

    @Test
    public void helpShowsItsImagesAndLeadsToFeedbackAndUpdate() throws Exception {
        Host.device();
        Loading loading = Host.start();
        loading.findViewById(R.id.loading_help).performClick();
        Helper help = Host.next(loading);
        assertNotNull(((ImageView) help.findViewById(R.id.main_help)).getDrawable());
        assertNotNull(((ImageView) help.findViewById(R.id.changebook)).getDrawable());
        // The third image appears only after background loading, unlike the first two, which are
        // set when the screen is created.
        Host.waitFor(() -> ((ImageView) help.findViewById(R.id.logon)).getDrawable() != null);
        help.findViewById(R.id.help_feedback).performClick();
        assertEquals(Feedback.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.download_link).performClick();
        assertEquals(Updata.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        // With NetState false, the second feedback button only shows the no-network toast.
        GlobalApp.NetState = false;
        help.findViewById(R.id.help_feedback2).performClick();
        assertEquals(help.getString(R.string.noneNetwork), Host.lastToast());
    }

    @Test
    public void feedbackOfThreeCharactersOrMoreReachesTheServer() throws Exception {
        StubServer server = Host.device();
        Host.start();
        Feedback feedback = org.robolectric.Robolectric.buildActivity(Feedback.class).setup().get();
        EditText text = feedback.findViewById(R.id.feedback_context);
        // Trimmed, " ab " has two characters and is rejected; "abc" has three and is sent.
        text.setText(" ab ");
        feedback.findViewById(R.id.feedback_submit).performClick();
        assertEquals("反馈内容不能为空", Host.lastToast());
        text.setText("abc");
        ((EditText) feedback.findViewById(R.id.feedback_person)).setText("Li's mum");
        feedback.findViewById(R.id.feedback_submit).performClick();
        // A dialog is shown while the feedback is being sent.
        assertTrue(GlobalApp.DialogTwo.isShowing());
        Host.waitFor(() -> server.feedback.size() == 1);
        assertEquals("Customer", server.feedback.get(0).get("type"));
        assertEquals("abc", server.feedback.get(0).get("context"));
        // The apostrophe in the person field arrives at the server as a space.
        assertEquals("Li s mum", server.feedback.get(0).get("person"));
        Host.waitFor(() -> Host.lastToast().startsWith("感谢您的反馈"));
    }

    @Test
    public void versionUpdateShowsTheServersVersionsAndOpensTheSite() throws Exception {
        Host.device();
        Host.start();
        Updata updata = org.robolectric.Robolectric.buildActivity(Updata.class).setup().get();
        // The record text is filled only once the server's version answer has arrived, so the test
        // waits for it before checking the version fields.
        Host.waitFor(() -> text(updata.getWindow().getDecorView(), R.id.record).length() > 0);
        assertEquals("ABC点读33 <12M>", text(updata.getWindow().getDecorView(), R.id.updataVersion));
        assertEquals("ABC点读2020.2", text(updata.getWindow().getDecorView(), R.id.currentVersion));
        Host.waitFor(() -> ((ImageView) updata.findViewById(R.id.updata_notice)).getDrawable() != null);
        updata.findViewById(R.id.bt_check).performClick();
        Intent view = shadowOf(updata).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The check button opens the update site through ACTION_VIEW.
        assertEquals("http://203.0.113.1/WebService/updata/", view.getDataString());
    }

    @Test
    public void soapAndAccountCallsAnswerFromTheServersData() throws Exception {
        StubServer server = Host.device();
        Host.start();
        WSHelper ws = new WSHelper();
        // The server's book list comes back as BookMould records; the third one is the store's
        // book, priced 2000 in the same hundredths as orders.
        List<BookMould> books = ws.Tolocal("getLocalBooks");
        assertEquals(3, books.size());
        assertEquals("YLEN5A.abc", books.get(2).file);
        assertEquals(2000, books.get(2).price);
        assertNotNull(books.get(2).bookIcon);

        DataMould.Orders order = new DataMould.Orders();
        order.order = "YLEN5A1";
        order.bookID = "YLEN5A";
        order.price = 2000;
        order.identID = Host.DEVICE;
        // insertOrder returns the server's reply as a string, here "1" for the stored order.
        assertEquals("1", ws.insertOrder(order));
        assertEquals("2000", server.orders.get(0).get("price"));
        List<DataMould.Orders> mine = ws.userOrders(Host.DEVICE);
        assertEquals("YLEN5A1", mine.get(0).order);
        // Orders are filtered by device id, so any other id gets an empty list.
        assertEquals(0, ws.userOrders("someone else").size());
        assertEquals(1, ws.getProdut_order(Host.DEVICE, false).size());

        // Logging in reaches two different service endpoints, both of which show up in the stub's
        // request log.
        new Conection().Login("name", "psw");
        assertTrue(server.requests.contains("POST http://10.0.3.2/WebService/WebService1.asmx"));
        assertTrue(server.requests.contains("POST http://203.0.113.10/WebService/WebService2.asmx"));
    }

    @Test
    public void payProductOffersFourProductsAndKeepsTheChosenOne() throws Exception {
        Host.device();
        Loading loading = Host.start();
        // Products are fetched for one edition name; the window offers them as reward_0 to
        // reward_3.
        List<DataMould.products> products = new WSHelper().getProducts("基础版");
        PayProduct window = new PayProduct(loading, products, v -> { });
        View view = window.getContentView();
        // P03 is the product selected before any click.
        assertEquals("P03", window.setOrderParam.getAsString("product_id"));
        assertEquals("15.0", text(view, R.id.paytype_price));
        view.findViewById(R.id.reward_2).performClick();
        assertEquals("P06", window.setOrderParam.getAsString("product_id"));
        // Choosing reward_2 writes its id, price and gift quantity into setOrderParam, with the
        // price again in hundredths.
        assertEquals(Integer.valueOf(2800), window.setOrderParam.getAsInteger("price"));
        assertEquals(Integer.valueOf(300), window.setOrderParam.getAsInteger("gift_qty"));
        assertEquals("点读直通车 6个月", text(view, R.id.pay_product_title1));
        assertEquals("248.0", text(view, R.id.reward_3text));
        view.findViewById(R.id.reward_0).performClick();
        assertEquals("P01", window.setOrderParam.getAsString("product_id"));
    }
}
