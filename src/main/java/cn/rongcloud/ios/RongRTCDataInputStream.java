/*
 * Empty type, used as the element type of data stream lists.
 */
package cn.rongcloud.ios;

public class RongRTCDataInputStream {
}
