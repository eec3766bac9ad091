/* Stand-in for the BeeCloud payment SDK's request parameters (billing service: not rebuilt). */
package cn.beecloud.entity;

public class BCReqParams {
    public enum BCChannelTypes { ALI_APP, WX_APP, UN_APP }
}
