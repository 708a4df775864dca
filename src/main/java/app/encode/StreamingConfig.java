/*
 * Immutable bundle of the settings for one streaming session: the destination host, the video,
 * audio and control ports, video size, frame rate and bitrate, audio options, encoder and latency
 * switches, transport, session and network labels, and the initial rotation and stretch flag.
 * Values are stored as given and never validated. Only the mask constructor derives a value,
 * filling videoBitrateBps from videoBitrateMbps, and it also supplies other defaults. copy and
 * copy$default make altered instances. equals, hashCode and toString all cover the same 22 fields
 * in declaration order, so adding a field means updating each of them and both copy methods.
 */
package app.encode;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StreamingConfig {
  public final String targetHost;
  public final int videoPort;
  public final int audioPort;
  public final int controlPort;
  public final int videoWidth;
  public final int videoHeight;
  public final int videoFps;
  /**
   * Bitrate in whole Mbps; it is the only field without a getter, and nothing keeps it in step
   * with videoBitrateBps.
   */
  public final int videoBitrateMbps;
  /**
   * Bits per second; when the mask constructor defaults it, the value is videoBitrateMbps *
   * 1048576, so 8 gives 8388608, and any Mbps value of 2048 or more overflows int.
   */
  public final int videoBitrateBps;
  /**
   * Free-form text, "vbr" by default; nothing here checks the value.
   */
  public final String bitrateMode;
  /**
   * false by default in the mask constructor.
   */
  public final boolean enableAbr;
  public final int audioBitrateBps;
  public final boolean enableAudio;
  /**
   * AAC by default; equals compares it by reference.
   */
  public final AudioCodec audioCodec;
  public final boolean forceSoftwareVideoEncoder;
  /**
   * The one boolean whose mask default is true.
   */
  public final boolean lowLatencyMode;
  /**
   * Free-form text, "tcp" by default.
   */
  public final String transportProtocol;
  /**
   * Empty string by default in the mask constructor.
   */
  public final String sessionId;
  /**
   * Both network labels default to "unknown".
   */
  public final String tvNetwork;
  public final String phoneNetwork;
  /**
   * Stored as given, 0 by default, with no range check.
   */
  public final int initialRotation;
  public final boolean initialStretchFill;

  /**
   * Rejects null for the seven reference parameters, then stores every argument unchanged; ints
   * and booleans get no range checks, so a port of 0 or a negative fps is accepted.
   */
  public StreamingConfig(String targetHost, int videoPort, int audioPort, int controlPort, int videoWidth, int videoHeight, int videoFps, int videoBitrateMbps, int videoBitrateBps, String bitrateMode, boolean enableAbr, int audioBitrateBps, boolean enableAudio, AudioCodec audioCodec, boolean forceSoftwareVideoEncoder, boolean lowLatencyMode, String transportProtocol, String sessionId, String tvNetwork, String phoneNetwork, int initialRotation, boolean initialStretchFill) {
    Intrinsics.checkNotNullParameter(targetHost, "targetHost");
    Intrinsics.checkNotNullParameter(bitrateMode, "bitrateMode");
    Intrinsics.checkNotNullParameter(audioCodec, "audioCodec");
    Intrinsics.checkNotNullParameter(transportProtocol, "transportProtocol");
    Intrinsics.checkNotNullParameter(sessionId, "sessionId");
    Intrinsics.checkNotNullParameter(tvNetwork, "tvNetwork");
    Intrinsics.checkNotNullParameter(phoneNetwork, "phoneNetwork");
    this.targetHost = targetHost;
    this.videoPort = videoPort;
    this.audioPort = audioPort;
    this.controlPort = controlPort;
    this.videoWidth = videoWidth;
    this.videoHeight = videoHeight;
    this.videoFps = videoFps;
    this.videoBitrateMbps = videoBitrateMbps;
    this.videoBitrateBps = videoBitrateBps;
    this.bitrateMode = bitrateMode;
    this.enableAbr = enableAbr;
    this.audioBitrateBps = audioBitrateBps;
    this.enableAudio = enableAudio;
    this.audioCodec = audioCodec;
    this.forceSoftwareVideoEncoder = forceSoftwareVideoEncoder;
    this.lowLatencyMode = lowLatencyMode;
    this.transportProtocol = transportProtocol;
    this.sessionId = sessionId;
    this.tvNetwork = tvNetwork;
    this.phoneNetwork = phoneNetwork;
    this.initialRotation = initialRotation;
    this.initialStretchFill = initialStretchFill;
  }

  // Applies the default value of every parameter whose bit is set in mask
  public StreamingConfig(String targetHost, int videoPort, int audioPort, int controlPort, int videoWidth, int videoHeight, int videoFps, int videoBitrateMbps, int videoBitrateBps, String bitrateMode, boolean enableAbr, int audioBitrateBps, boolean enableAudio, AudioCodec audioCodec, boolean forceSoftwareVideoEncoder, boolean lowLatencyMode, String transportProtocol, String sessionId, String tvNetwork, String phoneNetwork, int initialRotation, boolean initialStretchFill, int mask, DefaultConstructorMarker marker) {
    // Bit n (value 1 << n) stands for the n-th parameter counting from 0, so 256 is
    // videoBitrateBps and 2097152 is initialStretchFill. Only bits 256 through 2097152 have
    // defaults, and 4096 (enableAudio) is never tested, so the first eight parameters and
    // enableAudio are always used as passed. Example: mask 2304 (256 | 2048) with videoBitrateMbps
    // 8 gives videoBitrateBps 8388608 and audioBitrateBps 48000. marker is ignored.
    this(targetHost, videoPort, audioPort, controlPort, videoWidth, videoHeight, videoFps, videoBitrateMbps, (mask & 256) != 0 ? videoBitrateMbps * 1048576 : videoBitrateBps, (mask & 512) != 0 ? "vbr" : bitrateMode, (mask & 1024) != 0 ? false : enableAbr, (mask & 2048) != 0 ? 48000 : audioBitrateBps, enableAudio, (mask & 8192) != 0 ? AudioCodec.AAC : audioCodec, (mask & 16384) != 0 ? false : forceSoftwareVideoEncoder, (mask & 32768) != 0 ? true : lowLatencyMode, (mask & 65536) != 0 ? "tcp" : transportProtocol, (mask & 131072) != 0 ? "" : sessionId, (mask & 262144) != 0 ? "unknown" : tvNetwork, (mask & 524288) != 0 ? "unknown" : phoneNetwork, (mask & 1048576) != 0 ? 0 : initialRotation, (mask & 2097152) != 0 ? false : initialStretchFill);
  }

  public final String getTargetHost() {
    return this.targetHost;
  }

  public final int getVideoPort() {
    return this.videoPort;
  }

  public final int getAudioPort() {
    return this.audioPort;
  }

  public final int getControlPort() {
    return this.controlPort;
  }

  public final int getVideoWidth() {
    return this.videoWidth;
  }

  public final int getVideoHeight() {
    return this.videoHeight;
  }

  public final int getVideoFps() {
    return this.videoFps;
  }

  /**
   * Returns the stored value, which can differ from videoBitrateMbps * 1048576 when both were
   * passed explicitly.
   */
  public final int getVideoBitrateBps() {
    return this.videoBitrateBps;
  }

  public final String getBitrateMode() {
    return this.bitrateMode;
  }

  public final boolean getEnableAbr() {
    return this.enableAbr;
  }

  public final int getAudioBitrateBps() {
    return this.audioBitrateBps;
  }

  public final boolean getEnableAudio() {
    return this.enableAudio;
  }

  public final AudioCodec getAudioCodec() {
    return this.audioCodec;
  }

  public final boolean getForceSoftwareVideoEncoder() {
    return this.forceSoftwareVideoEncoder;
  }

  public final boolean getLowLatencyMode() {
    return this.lowLatencyMode;
  }

  public final String getTransportProtocol() {
    return this.transportProtocol;
  }

  public final String getSessionId() {
    return this.sessionId;
  }

  public final String getTvNetwork() {
    return this.tvNetwork;
  }

  public final String getPhoneNetwork() {
    return this.phoneNetwork;
  }

  public final int getInitialRotation() {
    return this.initialRotation;
  }

  public final boolean getInitialStretchFill() {
    return this.initialStretchFill;
  }

  /**
   * Builds a new instance from exactly the given arguments, with the same null checks as the
   * constructor; it applies no defaults and does not recompute videoBitrateBps.
   */
  public final StreamingConfig copy(String targetHost, int videoPort, int audioPort, int controlPort, int videoWidth, int videoHeight, int videoFps, int videoBitrateMbps, int videoBitrateBps, String bitrateMode, boolean enableAbr, int audioBitrateBps, boolean enableAudio, AudioCodec audioCodec, boolean forceSoftwareVideoEncoder, boolean lowLatencyMode, String transportProtocol, String sessionId, String tvNetwork, String phoneNetwork, int initialRotation, boolean initialStretchFill) {
    Intrinsics.checkNotNullParameter(targetHost, "targetHost");
    Intrinsics.checkNotNullParameter(bitrateMode, "bitrateMode");
    Intrinsics.checkNotNullParameter(audioCodec, "audioCodec");
    Intrinsics.checkNotNullParameter(transportProtocol, "transportProtocol");
    Intrinsics.checkNotNullParameter(sessionId, "sessionId");
    Intrinsics.checkNotNullParameter(tvNetwork, "tvNetwork");
    Intrinsics.checkNotNullParameter(phoneNetwork, "phoneNetwork");
    return new StreamingConfig(targetHost, videoPort, audioPort, controlPort, videoWidth, videoHeight, videoFps, videoBitrateMbps, videoBitrateBps, bitrateMode, enableAbr, audioBitrateBps, enableAudio, audioCodec, forceSoftwareVideoEncoder, lowLatencyMode, transportProtocol, sessionId, tvNetwork, phoneNetwork, initialRotation, initialStretchFill);
  }

  /**
   * Each set bit keeps this instance's value for that parameter, and each clear bit takes the
   * argument, using the same bit order as the mask constructor; marker is ignored. The two bitrate
   * fields are picked independently, so with bit 128 clear and bit 256 set, a new videoBitrateMbps
   * of 4 is taken while the old videoBitrateBps, say 8388608, stays.
   */
  public static /* synthetic */ StreamingConfig copy$default(StreamingConfig streamingConfig, String targetHost, int videoPort, int audioPort, int controlPort, int videoWidth, int videoHeight, int videoFps, int videoBitrateMbps, int videoBitrateBps, String bitrateMode, boolean enableAbr, int audioBitrateBps, boolean enableAudio, AudioCodec audioCodec, boolean forceSoftwareVideoEncoder, boolean lowLatencyMode, String transportProtocol, String sessionId, String tvNetwork, String phoneNetwork, int initialRotation, boolean initialStretchFill, int mask, Object marker) {
    return streamingConfig.copy((mask & 1) != 0 ? streamingConfig.targetHost : targetHost, (mask & 2) != 0 ? streamingConfig.videoPort : videoPort, (mask & 4) != 0 ? streamingConfig.audioPort : audioPort, (mask & 8) != 0 ? streamingConfig.controlPort : controlPort, (mask & 16) != 0 ? streamingConfig.videoWidth : videoWidth, (mask & 32) != 0 ? streamingConfig.videoHeight : videoHeight, (mask & 64) != 0 ? streamingConfig.videoFps : videoFps, (mask & 128) != 0 ? streamingConfig.videoBitrateMbps : videoBitrateMbps, (mask & 256) != 0 ? streamingConfig.videoBitrateBps : videoBitrateBps, (mask & 512) != 0 ? streamingConfig.bitrateMode : bitrateMode, (mask & 1024) != 0 ? streamingConfig.enableAbr : enableAbr, (mask & 2048) != 0 ? streamingConfig.audioBitrateBps : audioBitrateBps, (mask & 4096) != 0 ? streamingConfig.enableAudio : enableAudio, (mask & 8192) != 0 ? streamingConfig.audioCodec : audioCodec, (mask & 16384) != 0 ? streamingConfig.forceSoftwareVideoEncoder : forceSoftwareVideoEncoder, (mask & 32768) != 0 ? streamingConfig.lowLatencyMode : lowLatencyMode, (mask & 65536) != 0 ? streamingConfig.transportProtocol : transportProtocol, (mask & 131072) != 0 ? streamingConfig.sessionId : sessionId, (mask & 262144) != 0 ? streamingConfig.tvNetwork : tvNetwork, (mask & 524288) != 0 ? streamingConfig.phoneNetwork : phoneNetwork, (mask & 1048576) != 0 ? streamingConfig.initialRotation : initialRotation, (mask & 2097152) != 0 ? streamingConfig.initialStretchFill : initialStretchFill);
  }

  /**
   * Lists all 22 fields as name=value pairs in declaration order; an empty sessionId prints as
   * nothing after its equals sign.
   */
  public String toString() {
    return "ScrcpyAlignmentStreamingConfig(targetHost=" + this.targetHost + ", videoPort=" + this.videoPort + ", audioPort=" + this.audioPort + ", controlPort=" + this.controlPort + ", videoWidth=" + this.videoWidth + ", videoHeight=" + this.videoHeight + ", videoFps=" + this.videoFps + ", videoBitrateMbps=" + this.videoBitrateMbps + ", videoBitrateBps=" + this.videoBitrateBps + ", bitrateMode=" + this.bitrateMode + ", enableAbr=" + this.enableAbr + ", audioBitrateBps=" + this.audioBitrateBps + ", enableAudio=" + this.enableAudio + ", audioCodec=" + this.audioCodec + ", forceSoftwareVideoEncoder=" + this.forceSoftwareVideoEncoder + ", lowLatencyMode=" + this.lowLatencyMode + ", transportProtocol=" + this.transportProtocol + ", sessionId=" + this.sessionId + ", tvNetwork=" + this.tvNetwork + ", phoneNetwork=" + this.phoneNetwork + ", initialRotation=" + this.initialRotation + ", initialStretchFill=" + this.initialStretchFill + ")";
  }

  /**
   * Folds the fields in declaration order with the multiply-by-31 step, letting int overflow wrap;
   * because it uses the same fields as equals, equal configs always hash alike.
   */
  public int hashCode() {
    return ((((((((((((((((((((this.targetHost.hashCode() * 31 + Integer.hashCode(this.videoPort)) * 31 + Integer.hashCode(this.audioPort)) * 31 + Integer.hashCode(this.controlPort)) * 31 + Integer.hashCode(this.videoWidth)) * 31 + Integer.hashCode(this.videoHeight)) * 31 + Integer.hashCode(this.videoFps)) * 31 + Integer.hashCode(this.videoBitrateMbps)) * 31 + Integer.hashCode(this.videoBitrateBps)) * 31 + this.bitrateMode.hashCode()) * 31 + Boolean.hashCode(this.enableAbr)) * 31 + Integer.hashCode(this.audioBitrateBps)) * 31 + Boolean.hashCode(this.enableAudio)) * 31 + this.audioCodec.hashCode()) * 31 + Boolean.hashCode(this.forceSoftwareVideoEncoder)) * 31 + Boolean.hashCode(this.lowLatencyMode)) * 31 + this.transportProtocol.hashCode()) * 31 + this.sessionId.hashCode()) * 31 + this.tvNetwork.hashCode()) * 31 + this.phoneNetwork.hashCode()) * 31 + Integer.hashCode(this.initialRotation)) * 31 + Boolean.hashCode(this.initialStretchFill);
  }

  /**
   * The instanceof test returns false for null and for any other type. The comparison then checks
   * strings by content, audioCodec by reference and primitives by value, and stops at the first
   * mismatch.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof StreamingConfig)) {
      return false;
    }
    StreamingConfig streamingConfig = (StreamingConfig) other;
    return Intrinsics.areEqual(this.targetHost, streamingConfig.targetHost) && this.videoPort == streamingConfig.videoPort && this.audioPort == streamingConfig.audioPort && this.controlPort == streamingConfig.controlPort && this.videoWidth == streamingConfig.videoWidth && this.videoHeight == streamingConfig.videoHeight && this.videoFps == streamingConfig.videoFps && this.videoBitrateMbps == streamingConfig.videoBitrateMbps && this.videoBitrateBps == streamingConfig.videoBitrateBps && Intrinsics.areEqual(this.bitrateMode, streamingConfig.bitrateMode) && this.enableAbr == streamingConfig.enableAbr && this.audioBitrateBps == streamingConfig.audioBitrateBps && this.enableAudio == streamingConfig.enableAudio && this.audioCodec == streamingConfig.audioCodec && this.forceSoftwareVideoEncoder == streamingConfig.forceSoftwareVideoEncoder && this.lowLatencyMode == streamingConfig.lowLatencyMode && Intrinsics.areEqual(this.transportProtocol, streamingConfig.transportProtocol) && Intrinsics.areEqual(this.sessionId, streamingConfig.sessionId) && Intrinsics.areEqual(this.tvNetwork, streamingConfig.tvNetwork) && Intrinsics.areEqual(this.phoneNetwork, streamingConfig.phoneNetwork) && this.initialRotation == streamingConfig.initialRotation && this.initialStretchFill == streamingConfig.initialStretchFill;
  }
}
