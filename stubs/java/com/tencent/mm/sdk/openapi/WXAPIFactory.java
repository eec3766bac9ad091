/* Stand-in for the WeChat SDK's factory: the handle it gives reports WeChat as not installed. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            public boolean isWXAppInstalled() {
                return false;
            }

            public boolean isWXAppSupportAPI() {
                return false;
            }
        };
    }
}
