// Stand-in for Baidu Mobile Stat (not served): when recorded events would be sent.
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START
}
