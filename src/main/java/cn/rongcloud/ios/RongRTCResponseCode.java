/*
 * Enum with no constants, so null is its only possible value.
 */
package cn.rongcloud.ios;

public enum RongRTCResponseCode {
    ;
}
