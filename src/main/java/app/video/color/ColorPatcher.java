/*
 * Rewrites the colour description inside an H.264 or H.265 sequence parameter set so that
 * primaries, transfer and matrix fields all read 1. patchBuffer copies the caller's bytes and
 * hands them to a codec-specific walker. The walker finds the SPS NAL header and reads every SPS
 * field in stream order through the inner BitStream until it reaches the VUI colour bytes, then
 * overwrites those on a clone. BitStream keeps one bit cursor shared by reads, skips and writes,
 * so no field may be left out. A missing section or a parse exception yields a buffer over the
 * unmodified copy instead.
 */
package app.video.color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import rtsp.Logger;

public final class ColorPatcher {

    public static final Logger LOG = Logger.Companion.getInstance();

    /*
     * Rewrites the colour description of an H.264 or H.265 SPS to BT.709
     * (colour_primaries, transfer_characteristics and matrix_coefficients = 1).
     * A null buffer or one shorter than 4 bytes is returned unchanged.
     */
    public ByteBuffer patchBuffer(ByteBuffer sps, boolean isH265) {
        // Only here is the caller's own object returned; every other path returns a new buffer
        // over a copy.
        if (sps == null || sps.remaining() < 4) return sps;
        byte[] d = new byte[sps.remaining()];
        int pos = sps.position();
        sps.get(d);
        ((Buffer) sps).position(pos);
        return isH265 ? patchH265Sps(d) : patchH264Sps(d);
    }

    public final ByteBuffer patchH264Sps(byte[] data) {
        // Find NAL type 7 (SPS)
        int nalOff = -1;
        for (int i = 0; i < data.length; i++) {
            // The low five bits of an H.264 NAL header give the type; for example a header byte of
            // 0x67 gives 0x67 & 0x1F = 7. Parsing starts at the byte after the header.
            if ((data[i] & 0x1F) == 7) { nalOff = i + 1; break; }
        }
        if (nalOff < 0) {
            LOG.w("COLOR_PATCH", "H.264 SPS NAL (type 7) not found");
            return ByteBuffer.wrap(data);
        }

        // Writes go to this clone, so data stays untouched and can be returned on every failure
        // path.
        byte[] p  = data.clone();
        BitStream bs = new BitStream(p, nalOff);
        try {
            /* profile_idc */            int profileIdc = bs.readBits(8);
            /* constraint + level_idc */ bs.skipBits(16);
            /* sps_id */                 bs.readExpGolomb();

            boolean hasHiProfile =
                    profileIdc == 100 || profileIdc == 110
                            || profileIdc == 122 || profileIdc == 244
                            || profileIdc == 44  || profileIdc == 83
                            || profileIdc == 86  || profileIdc == 118
                            || profileIdc == 128 || profileIdc == 138;

// High profiles carry chroma format, bit depths and scaling matrices
            if (hasHiProfile) {
                // A chroma_format_idc of 3 also carries separate_colour_plane_flag. It selects 12
                // rather than 8 scaling lists below.
                int chromaFormatIdc = bs.readExpGolomb();
                if (chromaFormatIdc == 3) bs.skipBits(1);
                // Skips the two bit-depth values, then the transform-bypass flag.
                bs.readExpGolomb();
                bs.readExpGolomb();
                bs.skipBits(1);
                // When the scaling-matrix flag is set, each list has its own present flag. The
                // first six lists are 4x4 (16 entries) and the rest are 8x8 (64 entries).
                if (bs.readBits(1) != 0) {
                    int cnt = (chromaFormatIdc != 3) ? 8 : 12;
                    for (int i = 0; i < cnt; i++) {
                        if (bs.readBits(1) != 0) bs.skipDeltaScales(i < 6 ? 16 : 64);
                    }
                }
            }
            /* log2_max_frame_num */  bs.readExpGolomb();
            // pic_order_cnt_type 0 carries one extra value. Type 1 carries a flag, two signed
            // offsets, a count and one signed offset per counted frame. Any other type carries
            // nothing here.
            int poc = bs.readExpGolomb();
            if (poc == 0) {
                bs.readExpGolomb();
            } else if (poc == 1) {
                bs.skipBits(1);
                bs.readSignedExpGolomb();
                bs.readSignedExpGolomb();
                int n = bs.readExpGolomb();
                // The 0..255 bound stops a corrupt count from driving a huge loop. The exception
                // is caught below and the unpatched copy is returned.
                if (n < 0 || n > 255)
                    throw new IllegalArgumentException("num_ref_frames_in_pic_order_cnt_cycle out of range: " + n);
                for (int j = 0; j < n; j++) bs.readSignedExpGolomb();
            }
            /* max_num_ref_frames */        bs.readExpGolomb();
            /* gaps_allowed */              bs.skipBits(1);
            /* pic_width_in_mbs */          bs.readExpGolomb();
            /* pic_height_in_map_units */   bs.readExpGolomb();
            /* frame_mbs_only */            if (bs.readBits(1) == 0) bs.skipBits(1);
            // Skips direct_8x8_inference_flag.
            bs.skipBits(1);
            // frame_crop
            if (bs.readBits(1) != 0) {
                bs.readExpGolomb(); bs.readExpGolomb();
                bs.readExpGolomb(); bs.readExpGolomb();
            }

            // vui_parameters_present_flag; without a VUI there are no colour fields to patch.
            if (bs.readBits(1) == 0) {
                LOG.w("COLOR_PATCH", "H.264 no VUI");
                return ByteBuffer.wrap(data);
            }
            // An aspect_ratio_idc of 255 is followed by a 16-bit SAR width and a 16-bit SAR
            // height, hence the 32 skipped bits.
            if (bs.readBits(1) != 0)
            { if (bs.readBits(8) == 255) bs.skipBits(32); }
            if (bs.readBits(1) != 0) bs.skipBits(1);

            if (bs.readBits(1) != 0) {
                // video_signal_type_present_flag = 1
                bs.skipBits(4); // video_format + video_full_range
                if (bs.readBits(1) != 0) {
                    // colour_description_present_flag = 1 — our patch location
                    bs.writeBits(1, 8);  // → colour_primaries = 1 (BT.709)
                    bs.writeBits(1, 8);  // → transfer_characteristics = 1
                    bs.writeBits(1, 8);  // → matrix_coefficients = 1 (BT.709)
                    LOG.v("COLOR_PATCH", "H.264 SPS colour patched → BT.709 at bit " + bs.getBitPos());
                    return ByteBuffer.wrap(p);
                } else {
                    LOG.w("COLOR_PATCH", "H.264 colour_description_present_flag=0");
                }
            } else {
                LOG.w("COLOR_PATCH", "H.264 video_signal_type_present_flag=0");
            }

        } catch (Exception e) {
            LOG.e("COLOR_PATCH", "H.264 SPS parse error", e);
        }
        return ByteBuffer.wrap(data);
    }

    // ── H.265 SPS bit parser + writer ─────────────────────────────────────────
    public final ByteBuffer patchH265Sps(byte[] data) {

        // Find NAL type 33 (H.265 SPS)
        // NAL header: forbidden_zero(1)+nal_unit_type(6)+nuh_layer_id(6)+nuh_temporal_id_plus1(3)
        int nalOff = -1;
        // The loop stops one byte early because an H.265 NAL header is two bytes. Bits 1..6 of the
        // first byte give the type, so 0x42 >> 1 = 0x21 = 33, and parsing starts two bytes later.
        for (int i = 0; i < data.length - 1; i++) {
            int t = (data[i] >> 1) & 0x3F;
            if (t == 33) { nalOff = i + 2; break; }
        }
        if (nalOff < 0) {
            LOG.w("COLOR_PATCH", "H.265 SPS NAL (type 33) not found");
            return ByteBuffer.wrap(data);
        }

        byte[] p  = data.clone();
        BitStream bs = new BitStream(p, nalOff);
        // Only the H.265 walk skips emulation-prevention bytes; the H.264 walk reads the raw bytes
        // as they are.
        bs.epb = true;
        try {
            /* sps_video_parameter_set_id */ bs.skipBits(4);
            // This 3-bit value drives the sub-layer loops below. With a value of 2, for example,
            // two flag pairs are read and (8 - 2) * 2 = 12 reserved bits are skipped, making 16
            // bits in total.
            int maxSubLayers                = bs.readBits(3);
            /* sps_temporal_id_nesting_flag */ bs.skipBits(1);
            // profile_tier_level(1, maxSubLayers)
            /* profile bytes */             bs.skipBits(88);
            /* general_level_idc */         bs.skipBits(8);
            // sub-layer flags
            boolean[] spp = new boolean[maxSubLayers]; // sub_layer_profile_present
            boolean[] slp = new boolean[maxSubLayers]; // sub_layer_level_present
            for (int i = 0; i < maxSubLayers; i++) {
                spp[i] = bs.readBits(1) != 0;
                slp[i] = bs.readBits(1) != 0;
            }
            if (maxSubLayers > 0) bs.skipBits((8 - maxSubLayers) * 2);
            // sub-layer profile and level data
            for (int i = 0; i < maxSubLayers; i++) {
                if (spp[i]) bs.skipBits(88);
                if (slp[i]) bs.skipBits(8);
            }

            /* sps_id */                    bs.readExpGolomb();
            int chromaFormat              = bs.readExpGolomb();
            if (chromaFormat == 3) bs.skipBits(1);  // separate_colour_plane_flag
            /* pic_width */                 bs.readExpGolomb();
            /* pic_height */               bs.readExpGolomb();
            // conformance_window_flag
            if (bs.readBits(1) != 0) {
                bs.readExpGolomb(); bs.readExpGolomb();
                bs.readExpGolomb(); bs.readExpGolomb();
            }
            /* bit_depth_luma  */          bs.readExpGolomb();
            /* bit_depth_chroma*/          bs.readExpGolomb();
            // The coded value plus 4 gives the bit width of each long-term POC LSB; a coded 4
            // gives 8 bits.
            int lMax                      = bs.readExpGolomb() + 4;

            boolean spsSubLayering         = bs.readBits(1) != 0;
            // When the ordering-info flag is 0, only the last entry is present; otherwise there
            // are maxSubLayers + 1 entries. Each entry holds three Exp-Golomb values.
            for (int i = spsSubLayering ? 0 : maxSubLayers; i <= maxSubLayers; i++) {
                bs.readExpGolomb(); bs.readExpGolomb(); bs.readExpGolomb();
            }
            /* log2_min_luma_cb  */        bs.readExpGolomb();
            /* log2_diff_luma_cb */        bs.readExpGolomb();
            /* log2_min_luma_tb  */        bs.readExpGolomb();
            /* log2_diff_luma_tb */        bs.readExpGolomb();
            /* max_transform_hierarchy_depth_inter */ bs.readExpGolomb();
            /* max_transform_hierarchy_depth_intra */ bs.readExpGolomb();

            // scaling_list_enabled
            if (bs.readBits(1) != 0 && bs.readBits(1) != 0) {
                skipScalingList(bs);
            }
            /* amp_enabled + sao_enabled */ bs.skipBits(2);
            // PCM flag
            if (bs.readBits(1) != 0) {
                // Skips the two 4-bit PCM bit depths. Then come two size values and a loop-filter
                // flag.
                bs.skipBits(8);
                bs.readExpGolomb(); bs.readExpGolomb(); bs.skipBits(1);
            }
            // st_ref_pic_set
            int numSTRef                  = bs.readExpGolomb();
            if (numSTRef < 0 || numSTRef > 64)
                throw new IllegalArgumentException("num_short_term_ref_pic_sets out of range: " + numSTRef);
            // Each set's delta count is recorded so that a later predicted set can size its loop
            // from the set before it.
            int[] numDelta                = new int[numSTRef];
            for (int i = 0; i < numSTRef; i++) {
                numDelta[i] = parseRefPicSet(bs, i, numDelta);
            }
            // long_term_ref_pics
            if (bs.readBits(1) != 0) {
                int nLT = bs.readExpGolomb();
                if (nLT < 0 || nLT > 32)
                    throw new IllegalArgumentException("num_long_term_ref_pics_sps out of range: " + nLT);
                for (int i = 0; i < nLT; i++) {
                    bs.skipBits(lMax);     // lt_ref_pic_poc_lsb_sps
                    bs.skipBits(1);        // used_by_curr_pic_lt_sps_flag
                }
            }
            /* tmvp_enabled + strong_intra_smoothing */ bs.skipBits(2);

            if (bs.readBits(1) == 0) {
                LOG.w("COLOR_PATCH", "H.265 no VUI");
                return ByteBuffer.wrap(data);
            }

            // VUI
            if (bs.readBits(1) != 0 && bs.readBits(8) == 255) bs.skipBits(32);
            if (bs.readBits(1) != 0) bs.skipBits(1); // overscan_appropriate
            if (bs.readBits(1) != 0) {
                // video_signal_type_present_flag ✓
                bs.skipBits(4); // video_format + video_full_range
                if (bs.readBits(1) != 0) {
                    // colour_description_present_flag ← three 8-bit fields follow:
                    //   colour_primaries
                    //   transfer_characteristics
                    //   matrix_coefficients
                    bs.writeBits(1, 8);   // colour_primaries → BT.709 (1)
                    bs.writeBits(1, 8);   // transfer_characteristics → 1
                    bs.writeBits(1, 8);   // matrix_coefficients → 1 (BT.709)
                    LOG.v("COLOR_PATCH", "H.265 SPS colour patched → BT.709 at bit " + bs.getBitPos());
                    return ByteBuffer.wrap(p);
                } else {
                    LOG.w("COLOR_PATCH", "H.265 colour_description_present_flag=0");
                }
            } else {
                LOG.w("COLOR_PATCH", "H.265 video_signal_type_present_flag=0");
            }

        } catch (Exception e) {
            LOG.e("COLOR_PATCH", "H.265 SPS parse error", e);
        }
        return ByteBuffer.wrap(data);
    }

    // ── scaling_list_data ─────────────────────────────────────────────────────
    public final void skipScalingList(BitStream bs) {
        // sizeId 3 has only 2 matrices and the other sizes have 6. A matrix whose first flag is 0
        // has a single Exp-Golomb value.
        for (int sizeId = 0; sizeId < 4; sizeId++) {
            for (int matrixId = 0, end = (sizeId == 3) ? 2 : 6; matrixId < end; matrixId++) {
                if (bs.readBits(1) == 0) { bs.readExpGolomb(); continue; }
                // Coefficient counts: sizeId 0 gives 16, sizeId 1 gives 64, and sizeIds 2 and 3
                // are capped at 64 instead of 256. Sizes above 1 also carry a DC value first.
                int coefNum = Math.min(64, 1 << (4 + (sizeId << 1)));
                if (sizeId > 1) bs.readSignedExpGolomb();
                for (int i = 0; i < coefNum; i++) bs.readSignedExpGolomb();
            }
        }
    }

    // ── st_ref_pic_set ────────────────────────────────────────────────────────
    public final int parseRefPicSet(BitStream bs, int idx, int[] deltas) {
        // The first set can never be predicted, so no prediction flag is read for it. An explicit
        // set returns numNeg + numPos as its delta count.
        if (idx == 0 || bs.readBits(1) == 0) {
            int numNeg  = bs.readExpGolomb();
            int numPos  = bs.readExpGolomb();
            for (int i = 0; i < numNeg; i++) { bs.readExpGolomb(); bs.skipBits(1); }
            for (int i = 0; i < numPos; i++) { bs.readExpGolomb(); bs.skipBits(1); }
            return numNeg + numPos;
        }
        // inter_ref_pic_set_prediction_flag
        if (idx == deltas.length)  bs.readExpGolomb(); // delta_idx_minus1
        bs.skipBits(1);  // delta_rps_sign
        bs.readExpGolomb(); // abs_delta_rps_minus1
        // A predicted set reads one or two flags for each of the previous set's deltas plus one.
        // For example, 3 prior deltas give 4 entries; flags 1 / 0,1 / 0,0 / 1 count 3.
        int refRps = deltas[idx - 1];
        int nr     = refRps + 1;
        // Each entry has used_by_curr_pic_flag, and use_delta_flag only when that flag is 0.
        // An entry counts when either flag is set.
        int cnt    = 0;
        // The second readBits runs only when the first returns 0, matching the one-or-two-flag
        // layout.
        for (int i = 0; i < nr; i++) if (bs.readBits(1) != 0 || bs.readBits(1) != 0) cnt++;
        return cnt;
    }

    // ── Exp-Golomb bit reader + bit writer ────────────────────────────────────
    public final class BitStream {
        /**
         * The bits live in the shared array; writeBits changes it in place.
         */
        public final byte[] data;
        public int          bitPos;
        private boolean     epb;

        private void skipEpb() {
            int k = bitPos / 8;
            // At a byte boundary, a 0x03 byte that follows two 0x00 bytes is stepped over. For
            // bytes 00 00 03 01, reaching byte 2 moves the cursor to byte 3.
            if (epb && bitPos % 8 == 0 && k >= 2 && k < data.length
                    && data[k] == 3 && data[k - 1] == 0 && data[k - 2] == 0) bitPos += 8;
        }

        public BitStream(byte[] data, int startByte) {
            this.data   = data;
            this.bitPos = startByte * 8;
        }

        public int getBitPos() { return bitPos; }

        public int readBits(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, bitPos++) {
                skipEpb();
                int shift = 7 - (bitPos % 8);
                // Bits are read most-significant first. Reading past the array throws, and the
                // patch methods catch that.
                v = (v << 1) | ((data[bitPos / 8] & (1 << shift)) != 0 ? 1 : 0);
            }
            return v;
        }

        public int readSignedExpGolomb() {
            int k = readExpGolomb();
            // Maps codes 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
            return k % 2 == 0 ? -(k / 2) : (k + 1) / 2;
        }

        public int readExpGolomb() {
            int lz = 0;
            while (readBits(1) == 0) lz++;
            if (lz == 0) return 0;
            // Counts leading zeros, then reads that many suffix bits. For bits 00111: lz = 2,
            // suffix 3, and (1 << 2) - 1 + 3 = 6.
            return (1 << lz) - 1 + readBits(lz);
        }

        public void skipBits(int n) {
            // With EPB skipping on, the skip steps one bit at a time so any emulation byte it
            // crosses is jumped.
            if (!epb) { bitPos += n; return; }
            for (int i = 0; i < n; i++) { skipEpb(); bitPos++; }
        }

        public void skipDeltaScales(int count) {
            int last = 8, next = 8;
            for (int i = 0; i < count; i++) {
                // Once a delta drives next to 0, the remaining entries consume no bits. For
                // example, last = 8 with a delta of -8 gives next = 0.
                if (next != 0) next = (last + readSignedExpGolomb() + 256) % 256;
                if (next != 0) last = next;
            }
        }

        public void writeBits(int val, int n) {
            for (int i = n - 1; i >= 0; i--, bitPos++) {
                // Writes pass over emulation bytes exactly as reads do, so the cursor stays
                // aligned with the positions that were parsed.
                skipEpb();
                int sh  = 7 - (bitPos % 8);
                int bit = (val >> i) & 1;
                if (bit != 0) data[bitPos / 8] |=  (byte)(1 << sh);
                else          data[bitPos / 8] &= (byte)~(1 << sh);
            }
        }
    }
}
