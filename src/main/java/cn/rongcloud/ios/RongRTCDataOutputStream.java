/*
 * Empty type holding no state; RongRTCLocalUser declares a list of it.
 */
package cn.rongcloud.ios;

public class RongRTCDataOutputStream {
}
