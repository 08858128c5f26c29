/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing), which no
 * package registry serves. Only the response codes the app reads.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
