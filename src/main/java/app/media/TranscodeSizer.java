package app.media;

/**
 * 转码输出画布尺寸计算（纯 JVM，可单测）。
 *
 * <p>规则：裁剪尺寸（{@code cropRectWidth/cropRectHeight}）落在 1..源尺寸 范围内时，
 * 用它替换参与比例计算的源尺寸，再按"比例优先级"决定输出长宽比：
 * <ol>
 *   <li>取景窗口比例：源比例乘以 {@code aspectNum/aspectDen}；</li>
 *   <li>{@code fallback}（窗口比例未传时）；</li>
 *   <li>源比例兜底。</li>
 * </ol>
 *
 * <p>按目标比例等比缩小一边；旋转不是 90/270 时交换两边；再以传入的
 * [maxShortSide, maxLongSide] 统一缩放（不放大），两边各向下取偶数。
 * 任一边不足 2 时返回 null。
 */
public abstract class TranscodeSizer {

    /**
     * @param videoWidth     源视频宽（像素）
     * @param videoHeight    源视频高（像素）
     * @param cropRectWidth  裁剪宽；不在 1..videoWidth 内时忽略
     * @param cropRectHeight 裁剪高；不在 1..videoHeight 内时忽略
     * @param aspectNum      取景窗口比例分子；任一 ≤0 视为未传
     * @param aspectDen      取景窗口比例分母；任一 ≤0 视为未传
     * @param fallbackNum    窗口比例未传时的输出比例分子；任一 ≤0 视为未传
     * @param fallbackDen    窗口比例未传时的输出比例分母；任一 ≤0 视为未传
     * @param rotation       源旋转（任意整数角度，内部归一化到 0..359）
     * @param maxShortSide   短边上限（调用方传入）
     * @param maxLongSide    长边上限（调用方传入）
     */
    public static final TranscodeVideoCanvas computeTranscodeSize(
            int videoWidth, int videoHeight, int cropRectWidth, int cropRectHeight, int aspectNum,
            int aspectDen, int fallbackNum, int fallbackDen, int rotation, int maxShortSide,
            int maxLongSide) {
        // A bad source size or a cap below 2 returns null, because no output side could reach the
        // 2-pixel minimum.
        if (videoWidth <= 0 || videoHeight <= 0 || maxShortSide < 2 || maxLongSide < 2) {
            return null;
        }
        int num = aspectNum > 0 ? aspectNum : 1;
        int den = aspectDen > 0 ? aspectDen : 1;
        // 1) 合法的裁剪尺寸替换源尺寸，否则沿用源尺寸。
        int srcW = (cropRectWidth >= 1 && cropRectWidth <= videoWidth) ? cropRectWidth : videoWidth;
        int srcH = (cropRectHeight >= 1 && cropRectHeight <= videoHeight) ? cropRectHeight : videoHeight;
        // The ratio uses the crop size when it is valid, so a 1280x720 crop inside a 1920x1080
        // source gives 1.777….
        double sourceRatio = (double) srcW / srcH;

        // 2) 确定目标比例：窗口比例优先；窗口未给才回落接口比例，都没有再兜底源比例。
        double targetRatio;
        if (aspectNum > 0 && aspectDen > 0) {
            // The window ratio scales the source ratio and does not replace it: 16:9 source with
            // 3/4 gives 1.777… × 0.75 = 1.333….
            targetRatio = num * sourceRatio / den;
        } else if (fallbackNum > 0 && fallbackDen > 0) {
            targetRatio = fallbackNum / (double) fallbackDen;
        } else {
            targetRatio = sourceRatio;
        }

        double cropW = srcW;
        double cropH = srcH;
        // Only one side shrinks, and equal ratios keep both. For example, 1920x1080 with target
        // 1.0 gives cropW = 1080.
        if (targetRatio > sourceRatio) {
            // 目标更宽：以源宽为基准，等比缩小高
            cropH = cropW / targetRatio;
        } else if (targetRatio < sourceRatio) {
            // 目标更高：以源高为基准，等比缩小宽
            cropW = cropH * targetRatio;
        }

        // This maps any integer into 0..359, so -90 becomes 270 and 450 becomes 90.
        final int rotationRounded = ((rotation % 360) + 360) % 360;
        // The canvas is built as (outH, outW), so this swap keeps the source width as canvas width
        // at 0/180.
        if (rotationRounded != 90 && rotationRounded != 270) {
            // 0° / 180°：交换后画布保持 (W, H) 顺序
            double t = cropW; cropW = cropH; cropH = t;
        }
        // 旋转 90/270：不交换，画布为 (H, W)。

        // 3) 长宽上限约束（上限由调用方决定）。
        double shortSrc = Math.min(cropH, cropW);
        double longSrc = Math.max(cropH, cropW);
        double shortDst = maxShortSide;
        double longDst = maxLongSide;
        double scaleS = shortDst / shortSrc;
        double scaleL = longDst / longSrc;
        // The single scale keeps the ratio and never enlarges. Source 1920x1080 with caps 720/1280
        // gives 0.667 → 1280x720.
        double uniformScale = Math.min(1.0, Math.min(scaleS, scaleL));
        int outH = floorToEven(cropH * uniformScale);
        int outW = floorToEven(cropW * uniformScale);
        // A very thin crop can floor to 0 on one side, and the result is then null.
        if (outH < 2 || outW < 2) {
            return null;
        }
        return new TranscodeVideoCanvas(outH, outW);
    }

    /**
     * floor 到偶数的下取整。
     * <p>(x + EPS) 吸收浮点舍入产生的微小误差，避免本应为整数的值被 {@code floor}
     * 截低一位；EPS 取 1e-6。
     */
    public static final int floorToEven(double x) {
        final double eps = 1e-6;
        // 719.9999999 becomes 720, and an odd 721 drops to 720.
        int floorInt = (int) Math.floor(x + eps);
        return floorInt - (floorInt % 2);
    }
}
