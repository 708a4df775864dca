package fenrovik;

import qa.EngineSession;

import y9.Intrinsics;

public final class TypedPacket {
    public final PacketType type;
    /**
     * Stored as given and never checked against the packet; it can be read only through the field.
     */
    public final int length;
    public final EngineSession packet;

    public TypedPacket(PacketType type, int length, EngineSession packet) {
        Intrinsics.e(type, "type");
        Intrinsics.e(packet, "packet");
        this.type = type;
        this.length = length;
        this.packet = packet;
    }

    public final EngineSession getPacket() {
        return this.packet;
    }

    public final PacketType getType() {
        return this.type;
    }
}
