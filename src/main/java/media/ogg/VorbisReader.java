/*
 * Reads Vorbis audio from Ogg packets. The first three packets are parsed as the identification,
 * comment and setup headers, and once all three are in, the stream's output format is built. For
 * each audio packet, the mode number in its first byte picks a short or long block size. The
 * granule is estimated from the current and previous block sizes and appended as four bytes after
 * the packet's data. Seeking and resetting clear the previous-block state that this estimate
 * depends on.
 */
package media.ogg;

import b1.ParserException;

import e1.ParsableByteArray;

import e5.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;

import y1.Transform;

public final class VorbisReader extends UriValidator {

    /**
     * Everything parsed from the three header packets that audio packets need later.
     */
    public static final class VorbisSetup {

        public final Transform.IdHeader idHeader;

        public final Transform.CommentHeader commentHeader;

        public final byte[] setupHeaderData;

        public final Transform.Mode[] modes;

        // Number of bits used to index into modes.
        public final int iLogModes;

        public VorbisSetup(Transform.IdHeader idHeader, Transform.CommentHeader commentHeader, byte[] setupHeaderData, Transform.Mode[] modes, int iLogModes) {
            this.idHeader = idHeader;
            this.commentHeader = commentHeader;
            this.setupHeaderData = setupHeaderData;
            this.modes = modes;
            this.iLogModes = iLogModes;
        }
    }

    /**
     * The mode index sits in the bits just above bit 0 of the first byte. A mode whose blockFlag
     * is set selects blockSize1; otherwise blockSize0 is used.
     */
    public static int blockSize(byte b, VorbisSetup vorbisSetup) {
        return !vorbisSetup.modes[readBits(b, vorbisSetup.iLogModes, 1)].blockFlag ? vorbisSetup.idHeader.blockSize0 : vorbisSetup.idHeader.blockSize1;
    }

    public static boolean isIdentificationHeader(ParsableByteArray packet) {
        try {
            return Transform.verifyVorbisHeaderCapturePattern(1, packet, true);
        } catch (ParserException unused) {
            return false;
        }
    }

    /**
     * Returns i bits of b starting at bit i2. For example, b = 6, i = 2, i2 = 1 gives (6 >> 1) & 3
     * = 3. The mask relies on i being between 0 and 8.
     */
    public static int readBits(byte b, int i, int i2) {
        return (b >> i2) & (255 >>> (8 - i));
    }

    // Appends the granule as four little-endian bytes after the packet's current limit.
    public static void writePageGranule(ParsableByteArray packet, long granule) {
        // If the backing array lacks room, it is replaced by a copy four bytes longer; otherwise
        // the limit just moves over bytes already in the array. Only the low 32 bits of granule
        // are stored; for example, 576 is written as 64, 2, 0, 0.
        if (packet.capacity() < packet.limit() + 4) {
            packet.reset(Arrays.copyOf(packet.getData(), packet.limit() + 4));
        } else {
            packet.setLimit(packet.limit() + 4);
        }
        byte[] data = packet.getData();
        data[packet.limit() - 4] = (byte) (granule & 255);
        data[packet.limit() - 3] = (byte) ((granule >>> 8) & 255);
        data[packet.limit() - 2] = (byte) ((granule >>> 16) & 255);
        data[packet.limit() - 1] = (byte) ((granule >>> 24) & 255);
    }

    public int previousBlockSize;
    public VorbisSetup setup;
    public Transform.IdHeader identHeader;
    public boolean hasPrevious;
    public Transform.CommentHeader setupHeader;

    @Override // media.ogg.UriValidator
    public void seek(long position) {
        super.seek(position);
        // After a seek to position 0 there is no previous block, so the first packet gets granule
        // 0. Any other position assumes the previous block was short (blockSize0) once the
        // identification header is known.
        this.hasPrevious = position != 0;
        Transform.IdHeader idHeader = this.identHeader;
        this.previousBlockSize = idHeader != null ? idHeader.blockSize0 : 0;
    }

    @Override // media.ogg.UriValidator
    public long readPacketGranule(ParsableByteArray packet) {
        // A set bit 0 marks a header packet, which has no granule.
        if ((packet.getData()[0] & 1) == 1) {
            return -1L;
        }
        int blockSize = blockSize(packet.getData()[0], (VorbisSetup) e1.Assertions.checkStateNotNull(this.setup));
        // For example, a previous block of 256 and a current block of 2048 give (256 + 2048) / 4 =
        // 576. The first packet after a reset gets 0.
        long granule = this.hasPrevious ? (this.previousBlockSize + blockSize) / 4 : 0;
        writePageGranule(packet, granule);
        this.hasPrevious = true;
        this.previousBlockSize = blockSize;
        return granule;
    }

    @Override // media.ogg.UriValidator
    public boolean readHeaders(ParsableByteArray packet, long position, SetupData setupData) throws ParserException {
        // Headers are complete once setup is set, so later packets return false and the format
        // must already exist.
        if (this.setup != null) {
            e1.Assertions.checkNotNull(setupData.format);
            return false;
        }
        VorbisSetup readSetup = readSetup(packet);
        this.setup = readSetup;
        // An identification or comment header was consumed; more header packets are needed.
        if (readSetup == null) {
            return true;
        }
        Transform.IdHeader idHeader = readSetup.idHeader;
        // The raw identification and setup header bytes go into one list. That list is passed to
        // the format builder alongside the channels, sample rate, nominal and maximum bitrates and
        // the parsed comments.
        ArrayList arrayList = new ArrayList();
        arrayList.add(idHeader.data);
        arrayList.add(readSetup.setupHeaderData);
        setupData.format = new androidx.media3.common.Format.Builder().W("audio/ogg").y0("audio/vorbis").S(idHeader.bitrateNominal).t0(idHeader.bitrateMaximum).T(idHeader.channels).z0(idHeader.sampleRate).k0(arrayList).r0(Transform.parseVorbisComments(ImmutableList.copyOf(readSetup.commentHeader.comments))).P();
        return true;
    }

    @Override // media.ogg.UriValidator
    public void resetState(boolean headerData) {
        super.resetState(headerData);
        // Only a reset that discards header data forgets the three headers; block-size tracking is
        // cleared on every reset.
        if (headerData) {
            this.setup = null;
            this.identHeader = null;
            this.setupHeader = null;
        }
        this.previousBlockSize = 0;
        this.hasPrevious = false;
    }

    /**
     * Called once per header packet, in order. The first call stores the identification header and
     * the second stores the comment header, each returning null. The third call treats the packet
     * as the setup header and returns the full setup.
     */
    public VorbisSetup readSetup(ParsableByteArray packet) throws ParserException {
        Transform.IdHeader idHeader = this.identHeader;
        if (idHeader == null) {
            this.identHeader = Transform.readVorbisIdentificationHeader(packet);
            return null;
        }
        Transform.CommentHeader commentHeader = this.setupHeader;
        if (commentHeader == null) {
            this.setupHeader = Transform.readVorbisCommentHeader(packet);
            return null;
        }
        // The setup packet's bytes up to its limit are copied into a new array before the modes
        // are read from the packet. readHeaders later passes this copy to the format.
        byte[] setupHeaderData = new byte[packet.limit()];
        System.arraycopy(packet.getData(), 0, setupHeaderData, 0, packet.limit());
        Transform.Mode[] modes = Transform.readVorbisModes(packet, idHeader.channels);
        return new VorbisSetup(idHeader, commentHeader, setupHeaderData, modes, Transform.iLog(modes.length - 1));
    }
}
