/*
 * Carries one TLS extension: its type, a declared length and a Source holding its body. Type and
 * packet must be non-null, and length is stored as given without any check against the source.
 */
package fenrovik;

import io.ktor.network.tls.extensions.TLSExtensionType;

import kotlinx.io.Source;

import kotlin.jvm.internal.Intrinsics;

public final class TypedPacket {
    public final TLSExtensionType type;
    public final int length;
    public final Source packet;

    public TypedPacket(TLSExtensionType type, int length, Source packet) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(packet, "packet");
        this.type = type;
        this.length = length;
        this.packet = packet;
    }

    public final Source getPacket() {
        return this.packet;
    }

    public final TLSExtensionType getType() {
        return this.type;
    }
}
