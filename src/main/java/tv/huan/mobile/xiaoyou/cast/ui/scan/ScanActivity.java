/*
 * Full-screen QR scanner that reports one outcome to ScanModule. It attaches itself in onCreate,
 * builds its camera view in code, and starts decoding either at once or after the camera
 * permission result. resultDelivered lets at most one resolve (the decoded text) or reject
 * (SCAN_FAILED, PERMISSION_DENIED, CANCELLED) reach the module. onDestroy sends CANCELLED if
 * nothing was sent and the activity is not being recreated. The torch button and
 * TorchToggleListener share a Ref.BooleanRef, so the label and the on/off choice follow the torch
 * callbacks.
 */
package tv.huan.mobile.xiaoyou.cast.ui.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;

import tv.huan.mobile.xiaoyou.cast.module.ScanModule;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;

public final class ScanActivity extends Activity {
    public static final ScanCompanion Companion;

    public DecoratedBarcodeView barcodeView;
    /**
     * Set only once the camera permission is known to be held. onResume checks it so the preview
     * is not resumed while the permission request is still pending.
     */
    public boolean permissionGranted;
    /**
     * Set just before the first resolve or reject call, and each reporting path checks it first. A
     * camera error, a late scan callback or onDestroy therefore cannot report a second outcome.
     */
    public boolean resultDelivered;

    static {
        Companion = new ScanCompanion(null);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Attached before any path that can resolve or reject, and detached only in onDestroy when
        // the activity is not being recreated.
        ScanModule.Companion.attach(this);
        buildLayout();
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; below
        // API 23 permissions are granted at install, so the check is skipped. Request code 1 must
        // match the check in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.CAMERA") != 0) {
            requestPermissions(new String[]{"android.permission.CAMERA"}, 1);
            // Decoding is not started here; onRequestPermissionsResult starts it on a grant, or
            // rejects and finishes on a denial.
            return;
        }
        permissionGranted = true;
        startDecoding();
    }

    public final void buildLayout() {
        FrameLayout flScanner = new FrameLayout(this);
        flScanner.setBackgroundColor(-16777216);
        DecoratedBarcodeView barcodeView2 = new DecoratedBarcodeView(this);
        // Only QR codes are decoded, so other barcode types inside the frame are ignored.
        barcodeView2.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(CollectionsKt.listOf(com.google.zxing.BarcodeFormat.QR_CODE)));
        // The decode area is the same dpToPx(260) square that is passed to CornerFrameView, so the
        // drawn brackets match it; changing one size means changing the other.
        barcodeView2.getBarcodeView().setFramingRectSize(new Size(dpToPx(260), dpToPx(260)));
        // An empty status text leaves the hint TextView below as the only on-screen prompt.
        barcodeView2.setStatusText("");
        barcodeView2.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
            }

            @Override
            public void cameraError(Exception exc) {
                // Only the first outcome is reported, but the activity finishes even if a result
                // was already delivered. The message falls back to "camera error" when the
                // exception or its message is null.
                if (!ScanActivity.this.resultDelivered) {
                    ScanActivity.this.resultDelivered = true;
                    String reject = "camera error";
                    if (exc != null) {
                        String message = exc.getMessage();
                        if (message != null) {
                            reject = message;
                        }
                    }
                    ScanModule.Companion.reject("SCAN_FAILED", reject);
                }
                ScanActivity.this.finish();
            }

            @Override
            public void previewStarted() {
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraClosed() {
            }
        });
        this.barcodeView = barcodeView2;
        // -1 is MATCH_PARENT, so the preview and the bracket overlay both fill the frame and share
        // its centre.
        flScanner.addView(barcodeView2, -1, -1);
        flScanner.addView(new CornerFrameView(this, dpToPx(260)), -1, -1);
        TextView textView = new TextView(this);
        textView.setText("将二维码放入框内,即可自动扫描");
        textView.setTextColor(-855638017);
        textView.setTextSize(14.0f);
        textView.setGravity(1);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
        // Gravity 17 centres the hint, and in a FrameLayout the topMargin then moves it 154dp down
        // from the centre, past the frame's lower edge at 130dp (half of 260dp).
        layoutParams.gravity = 17;
        layoutParams.topMargin = dpToPx(154);
        flScanner.addView(textView, layoutParams);
        TextView textView2 = new TextView(this);
        textView2.setText("✕");
        textView2.setTextColor(-1);
        textView2.setTextSize(22.0f);
        textView2.setPadding(dpToPx(20), dpToPx(40), dpToPx(20), dpToPx(20));
        // The close button only finishes; onDestroy then rejects with CANCELLED if nothing was
        // reported.
        textView2.setOnClickListener(view -> onCloseClicked(this, view));
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2);
        layoutParams2.gravity = 8388659;
        flScanner.addView(textView2, layoutParams2);
        // Only TorchToggleListener writes this. onTorchClicked reads it to choose between
        // setTorchOff() and setTorchOn(), so the button follows the torch callbacks rather than
        // counting its own clicks.
        final Ref.BooleanRef torchState = new Ref.BooleanRef();
        TextView torchButton = new TextView(this);
        torchButton.setText("打开手电筒");
        torchButton.setTextColor(-1);
        torchButton.setTextSize(14.0f);
        torchButton.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        DecoratedBarcodeView decoratedBarcodeView = this.barcodeView;
        // The listener updates torchState and switches the label between the turn-on and turn-off
        // wording only when the torch state actually changes.
        decoratedBarcodeView.setTorchListener(new TorchToggleListener(torchState, torchButton));
        torchButton.setOnClickListener(view -> onTorchClicked(torchState, this, view));
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(-2, -2);
        // 81 is BOTTOM|CENTER_HORIZONTAL, which places the torch button 56dp above the bottom
        // edge.
        layoutParams3.gravity = 81;
        layoutParams3.bottomMargin = dpToPx(56);
        flScanner.addView(torchButton, layoutParams3);
        setContentView(flScanner);
    }

    public final void vibrate() {
        try {
            Object systemService = getSystemService("vibrator");
            Vibrator vibrator = null;
            if (systemService instanceof Vibrator) {
                vibrator = (Vibrator) systemService;
            }
            if (vibrator == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                // An 80 ms one-shot at default amplitude on API 26+, the older millisecond
                // overload otherwise; a missing or non-Vibrator service skips vibration.
                vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(80);
            }
        } catch (Throwable e) {
            // Vibration is best-effort; failures are ignored.
        }
    }

    public final void startDecoding() {
        DecoratedBarcodeView decoratedBarcodeView = this.barcodeView;
        // decodeSingle hands one scan to handleScanResult; the camera preview itself runs between
        // onResume and onPause.
        decoratedBarcodeView.decodeSingle(result -> handleScanResult(this, result));
    }

    public static final void onTorchClicked(Ref.BooleanRef torchState, ScanActivity scanActivity, View view) {
        // true means the last callback was onTorchOn, so a tap turns the torch off; the label
        // changes only when the callback fires.
        if (torchState.element) {
            DecoratedBarcodeView barcodeView2 = scanActivity.barcodeView;
            barcodeView2.setTorchOff();
            return;
        }
        DecoratedBarcodeView barcodeView3 = scanActivity.barcodeView;
        barcodeView3.setTorchOn();
    }

    @Override
    public void onPause() {
        super.onPause();
        DecoratedBarcodeView decoratedBarcodeView = this.barcodeView;
        // Stops the camera preview whenever the activity leaves the foreground, whether or not the
        // permission was granted.
        decoratedBarcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission the preview stays paused; after a grant,
        // onRequestPermissionsResult sets the flag so a later onResume opens the camera.
        if (permissionGranted) {
            DecoratedBarcodeView decoratedBarcodeView = barcodeView;
            decoratedBarcodeView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On a configuration change such as rotation the activity is recreated, so the module
        // stays attached and no cancellation is sent; the new instance attaches again in its own
        // onCreate.
        if (!isChangingConfigurations()) {
            ScanModule.Companion.detach(this);
            if (!resultDelivered) {
                resultDelivered = true;
                ScanModule.Companion.reject("CANCELLED", "cancelled");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty grantResults array, as from an interrupted request, yields null and is
            // handled as a denial.
            Integer num = ArraysKt.firstOrNull(grantResults);
            if (num != null && num.intValue() == 0) {
                permissionGranted = true;
                startDecoding();
                return;
            }
            // After a denial, a false rationale flag is taken as "don't ask again" and reported as
            // "permanently denied"; otherwise the message is "denied".
            boolean permanently = Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale("android.permission.CAMERA");
            if (!resultDelivered) {
                resultDelivered = true;
                ScanModule.Companion.reject("PERMISSION_DENIED", permanently ? "permanently denied" : "denied");
            }
            finish();
        }
    }

    public static final void onCloseClicked(ScanActivity scanActivity, View view) {
        scanActivity.finish();
    }

    public final int dpToPx(int i) {
        // Truncates toward zero: 260dp at density 2.75 gives 715px, and at density 1.5 gives
        // 390px.
        return (int) (((float) i) * getResources().getDisplayMetrics().density);
    }

    /**
     * Vibrates and resolves with result.getText() only on the first result. Later callbacks just call
     * finish again.
     */
    public static final void handleScanResult(ScanActivity scanActivity, BarcodeResult result) {
        if (!scanActivity.resultDelivered) {
            scanActivity.resultDelivered = true;
            scanActivity.vibrate();
            // ScanModule receives the raw decoded string of the QR code.
            ScanModule.Companion.resolve(result.getText());
        }
        scanActivity.finish();
    }

    /**
     * Holder type for the static Companion field; it has no members, and the marker argument is
     * ignored.
     */
    public static final class ScanCompanion {
        public ScanCompanion() {
        }

        public ScanCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /** Draws the four white corner brackets of the square scan frame, centred in the view. */
    public static final class CornerFrameView extends View {
        /**
         * Side of the bracket square in pixels; the caller passes dpToPx(260) despite the
         * constructor parameter's name.
         */
        public final int frameSize;
        public final Paint paint;

        public CornerFrameView(Context context, int frameSizeDp) {
            super(context);
            this.frameSize = frameSizeDp;
            // Flag 1 is Paint.ANTI_ALIAS_FLAG.
            Paint framePaint = new Paint(1);
            framePaint.setColor(-1);
            framePaint.setStyle(Paint.Style.FILL);
            this.paint = framePaint;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = ((float) getWidth()) / 2.0f;
            float front = ((float) getHeight()) / 2.0f;
            float half = ((float) this.frameSize) / 2.0f;
            // Each bracket arm is 8% of the side long and 1.5% of it thick. For a 715px frame that
            // is 57.2px by about 10.7px, around the view's midpoint with a half-side of 357.5px.
            float len = ((float) this.frameSize) * 0.08f;
            float thickness = ((float) this.frameSize) * 0.015f;
            float left = cx - half;
            float top = front - half;
            float right = cx + half;
            float bottom = front + half;
            // Each corner gets a horizontal bar and then a vertical bar, both anchored at the
            // corner point, in the order top-left, top-right, bottom-left, bottom-right.
            canvas.drawRect(left, top, left + len, top + thickness, this.paint);
            canvas.drawRect(left, top, left + thickness, top + len, this.paint);
            canvas.drawRect(right - len, top, right, top + thickness, this.paint);
            canvas.drawRect(right - thickness, top, right, top + len, this.paint);
            canvas.drawRect(left, bottom - thickness, left + len, bottom, this.paint);
            canvas.drawRect(left, bottom - len, left + thickness, bottom, this.paint);
            canvas.drawRect(right - len, bottom - thickness, right, bottom, this.paint);
            canvas.drawRect(right - thickness, bottom - len, right, bottom, this.paint);
        }
    }
}
