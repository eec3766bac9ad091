/* Stand-in for the BeeCloud payment SDK's account setup (billing service: not rebuilt). */
package cn.beecloud;

public class BeeCloud {
    public static void setSandbox(boolean isSandbox) {
    }

    public static void setAppIdAndSecret(String id, String secret) {
    }
}
