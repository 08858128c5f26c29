/*
 * Stand-in for the Play licensing library's AESObfuscator. The stand-in stores no licence
 * response, so nothing is obfuscated and no key is made; it only takes the app's arguments.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
