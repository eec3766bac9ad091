/* Stand-in for the BeeCloud payment SDK's callback type (billing service: not rebuilt). */
package cn.beecloud.async;

public interface BCCallback {
    void done(BCResult result);
}
