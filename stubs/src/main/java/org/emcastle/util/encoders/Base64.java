// Stand-in for the maker's crypto library, which can't be had: hands on to BouncyCastle's encoder.
package org.emcastle.util.encoders;

public class Base64 {

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static String toBase64String(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }
}
