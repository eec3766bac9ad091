/* Stand-in for the BeeCloud payment SDK's account setup (billing service: not rebuilt). */
package cn.beecloud;

public class BeeCloud {
    static boolean sandbox;
    static String appId;

    public static void setSandbox(boolean isSandbox) {
        sandbox = isSandbox;
    }

    public static void setAppIdAndSecret(String id, String secret) {
        appId = id;
    }
}
