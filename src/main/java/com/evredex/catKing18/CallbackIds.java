/*
 * Holds the request codes that mark cash-list and push-info replies.
 */
package com.evredex.catKing18;

public class CallbackIds {
    public static int cashListCode = 100;
    public static int pushInfoCode = 102;
}
