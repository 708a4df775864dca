/*
 * Indexes CA certificates by subject name and, given a certificate, returns the first indexed CA
 * whose public key verifies that certificate's signature. The constructor groups the varargs
 * certificates into insertion-ordered sets keyed by subject. Lookup first matches the
 * certificate's issuer name against those keys, then checks signatures.
 */
package certificate;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.tls.TrustRootIndex;

public final class TrustedIssuerStore implements TrustRootIndex {
    public final Map<X500Principal, Set<X509Certificate>> knownIssuers;

    public TrustedIssuerStore(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        Map map = new LinkedHashMap();
        for (X509Certificate caCert : caCerts) {
            X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
            // Several CA certificates may share one subject, so each key maps to a set, and a
            // certificate equal to one already stored is kept once.
            Object setOrPut = map.get(subjectX500Principal);
            if (setOrPut == null) {
                setOrPut = new LinkedHashSet();
                map.put(subjectX500Principal, setOrPut);
            }
            ((Set) setOrPut).add(caCert);
        }
        this.knownIssuers = map;
    }

    @Override // okhttp3.internal.tls.TrustRootIndex
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        X500Principal issuerX500Principal = cert.getIssuerX500Principal();
        Set<X509Certificate> set = this.knownIssuers.get(issuerX500Principal);
        Object signer = null;
        // No CA with a matching subject means no signer, so null is returned without any signature
        // check.
        if (set == null) {
            return null;
        }
        Iterator<X509Certificate> it = set.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            X509Certificate candidate = it.next();
            // verify throws when the candidate's key did not sign cert; the first candidate in
            // insertion order that passes wins, and if none passes signer stays null.
            try {
                cert.verify(candidate.getPublicKey());
                signer = candidate;
                break;
            } catch (Exception e) {
                // not signed by this candidate; try the next one
            }
        }
        return (X509Certificate) signer;
    }

    /**
     * Map and set equality ignore order, so two stores built from the same CAs in different orders
     * are equal.
     */
    public boolean equals(Object other) {
        return other == this || ((other instanceof TrustedIssuerStore) && Intrinsics.areEqual(((TrustedIssuerStore) other).knownIssuers, this.knownIssuers));
    }

    public int hashCode() {
        return this.knownIssuers.hashCode();
    }
}
