// Stand-in for the maker's crypto provider, which can't be had: a provider named "EM" whose SHA256
// digest is BouncyCastle's.
package org.emcastle.jce.provider;

import java.security.Provider;

public class emCastleProvider extends Provider {

    public emCastleProvider() {
        super("EM", "1.0", "SHA256 digest from BouncyCastle");
        put("MessageDigest.SHA256", org.bouncycastle.jcajce.provider.digest.SHA256.Digest.class.getName());
    }
}
