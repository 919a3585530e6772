// Stand-in for the maker's crypto library, which can't be had: hands on to BouncyCastle's encoder.
package org.emcastle.util.encoders;

public class Hex {

    public static String toHexString(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }
}
