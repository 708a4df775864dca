/*
 * Abstract type that turns a certificate list and hostname into a cleaned list; its companion
 * builds one for an X509TrustManager by asking the current CertificateSource.
 */
package certificate;

import java.util.List;

import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import security.CertificateSource;

public abstract class ChainCleaner {
    public static final Companion2 Companion = new Companion2(null);

    public abstract List cleanChain(List chain, String hostname);

    public static final class Companion2 {
        public Companion2(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion2() {
        }

        public final ChainCleaner build(X509TrustManager trustManager) {
            Intrinsics.checkNotNullParameter(trustManager, "trustManager");
            // The concrete cleaner comes entirely from the source returned by getSource.
            return CertificateSource.Companion.getSource().chainCleanerFor(trustManager);
        }
    }
}
