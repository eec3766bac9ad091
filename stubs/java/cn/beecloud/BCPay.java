/*
 * Stand-in for the BeeCloud payment SDK (billing service: not rebuilt). No payment channel can be
 * reached from here, so every payment answers unpaid ("FAIL") through the callback, on the main
 * thread as the SDK's async calls do.
 */
package cn.beecloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.beecloud.async.BCCallback;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

import java.util.Map;

public class BCPay {
    /** Decides a payment's outcome. Only "FAIL" is answered here. */
    public interface Gateway {
        String pay(PayParams params);
    }

    public static Gateway gateway = params -> BCPayResult.RESULT_FAIL;

    private static final BCPay INSTANCE = new BCPay();

    public static class PayParams {
        public BCReqParams.BCChannelTypes channelType;
        public String billTitle;
        public Integer billTotalFee;
        public String billNum;
        public Map<String, String> optional;
    }

    public static BCPay getInstance(Context context) {
        return INSTANCE;
    }

    public static void initWechatPay(Context context, String wechatAppId) {
    }

    public void reqPaymentAsync(final PayParams params, final BCCallback callback) {
        final String result = gateway.pay(params);
        new Handler(Looper.getMainLooper()).post(() -> callback.done(new BCPayResult(result)));
    }
}
