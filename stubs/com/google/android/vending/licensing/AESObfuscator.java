// Stand-in for the licensing library (not served here): see README. Nothing is stored, so
// nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
