package app.encode

/**
 * Video quality tiers. The ordinal is the tier index the TV uses (maxTier, set_tier).
 */
enum class ResolutionTier(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateMbps: Float,
    val audioBitrate: Int,
) {
    TIER_0_LOW(854, 480, 30, 1.5f, 64_000),
    TIER_1_MEDIUM(1280, 720, 30, 3f, 96_000),
    TIER_2_STANDARD(1280, 720, 60, 5f, 128_000),
    TIER_3_HIGH(1920, 1080, 60, 8f, 128_000),
}
