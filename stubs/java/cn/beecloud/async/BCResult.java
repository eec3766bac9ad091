/* Stand-in for the BeeCloud payment SDK's result type (billing service: not rebuilt). */
package cn.beecloud.async;

public interface BCResult {
}
