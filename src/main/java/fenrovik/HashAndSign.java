/*
 * Pairs a TLS hash algorithm with a signature algorithm and an optional OID, and derives a display
 * name from the two enum names. Equality and hashing use hash, sign and oid only; the name follows
 * from the first two, so it does not need to take part.
 */
package fenrovik;

import io.ktor.network.tls.OID;
import io.ktor.network.tls.extensions.HashAlgorithm;
import io.ktor.network.tls.extensions.SignatureAlgorithm;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HashAndSign {
    public final HashAlgorithm hash;
    public final String name;
    public final OID oid;
    public final SignatureAlgorithm sign;
    public static final Companion DEFAULT = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public HashAndSign(HashAlgorithm hash, SignatureAlgorithm sign, OID oid) {
        Intrinsics.checkNotNullParameter(hash, "hash");
        Intrinsics.checkNotNullParameter(sign, "sign");
        this.hash = hash;
        this.sign = sign;
        this.oid = oid;
        // Joins the two enum constant names around "with", so SHA256 with ECDSA gives
        // "SHA256withECDSA"; the oid plays no part in the name.
        this.name = hash.name() + "with" + sign.name();
    }

    public final HashAlgorithm getHash() {
        return this.hash;
    }

    public final String getName() {
        return this.name;
    }

    public final SignatureAlgorithm getSign() {
        return this.sign;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HashAndSign)) {
            return false;
        }
        HashAndSign hashAndSign = (HashAndSign) obj;
        // hash and sign hold enum constants, so a reference comparison is enough; the oid may be
        // null on either side and is compared null-safely last.
        if (this.hash != hashAndSign.hash) {
            return false;
        }
        if (this.sign != hashAndSign.sign) {
            return false;
        }
        return Intrinsics.areEqual(this.oid, hashAndSign.oid);
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiplier of 31; a null oid adds 0, so two
        // instances with the same algorithms and no oid hash alike.
        int result = ((this.hash.hashCode() * 31) + this.sign.hashCode()) * 31;
        OID oid = this.oid;
        return result + (oid == null ? 0 : oid.hashCode());
    }

    @Override
    public String toString() {
        return "HashAndSign(hash=" + this.hash + ", sign=" + this.sign + ", oid=" + this.oid + ')';
    }
}
