/* Stand-in for the WeChat SDK's API handle (WeChat is not on this device). */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();
}
