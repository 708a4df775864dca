/*
 * Shows short text messages for Hippy script calls. It prefers a custom overlay added to the
 * current Activity's decor view and falls back to a system Toast when no live Activity is found.
 * showToast and showToastShort use 2000 ms and showToastLong uses 3500 ms, and each resolves its
 * promise right after scheduling, not when the message disappears. View work is posted to the UI
 * thread. The static toastRef tracks one overlay, and showing a new overlay first removes the
 * tracked one.
 */
package com.jalrevio.sdk.core.extend.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import dradelor.bridge.PromiseBuilder;

import com.talterio.toolkit.utils.ThreadUtils;
import com.talterio.toolkit.utils.Utils;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.renderer.NativeRenderContext;

import java.lang.ref.WeakReference;

/**
 * 吐司
 */
@HippyNativeModule(name = "ToastModule")
public class ToastModule extends HippyNativeModuleBase {
    /**
     * Weak so the overlay view is not kept alive by this static field. It is cleared only by
     * dismissToast, so after a fade-out it still refers to the removed view; dismissToast
     * tolerates that because it checks for a missing parent.
     */
    public static WeakReference toastRef;

    public ToastModule(HippyEngineContext context) {
        super(context);
    }

    /**
     * Returns null when there is no root view or when the unwrapped context is not an Activity,
     * which makes showMessage use the system Toast.
     */
    private Activity getActivity() {
        View rootView = mContext.getRootView();
        if (rootView == null) {
            return null;
        }
        Context context = rootView.getContext();
        if (context instanceof NativeRenderContext) {
            context = ((NativeRenderContext) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * 隐藏
     */
    public static void dismissToast() {
        // Reads the view and clears the reference before anything else, so a second call finds
        // nothing and returns.
        TextView textView = toastRef != null ? ((TextView) toastRef.get()) : null;
        toastRef = null;
        if (textView == null) {
            return;
        }
        // Cancelling the animator stops the pending fade-out and its end action, so the removed
        // view is not touched again by the old chain.
        textView.animate().cancel();
        ViewGroup parent = (ViewGroup) textView.getParent();
        if (parent != null) {
            parent.removeView(textView);
        }
    }

    public final void showMessage(String str, long j) {
        // Null or empty text is dropped before posting to the UI thread.
        if (str == null || str.isEmpty()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                // Falls back to a system Toast: 3500 ms maps to 1 (LENGTH_LONG) and 2000 ms maps
                // to 0 (LENGTH_SHORT), because the test is strictly greater than 2000.
                Toast.makeText(Utils.getApp(), str, j > 2000 ? 1 : 0).show();
            } else {
                displayToast(activity, str, j);
            }
        });
    }

    /**
     * 显示
     * @param activity activity
     * @param viewText  viewText
     * @param duration duration
     */
    public final void displayToast(Activity activity, String viewText, long duration) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        float fdensity = activity.getResources().getDisplayMetrics().density;

        int screenWidth    = activity.getResources().getDisplayMetrics().widthPixels;

        // Removing the previous overlay first keeps a single tracked toast on screen.
        dismissToast();
        TextView toastView = new TextView(activity);
        toastView.setText(viewText);
        toastView.setTextColor(Color.WHITE);
        toastView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        toastView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toastView.setGravity(Gravity.CENTER);
        toastView.setClickable(false);
        toastView.setFocusable(false);
        // For example, a 720 px wide screen at density 2 gives min(720 - 128, 640) = 592 px. The
        // 320 dp cap only applies on screens wider than 384 dp.
        toastView.setMaxWidth(Math.min(screenWidth - (int) (64 * fdensity), (int) (320 * fdensity)));
        int columnSum = (int) (16 * fdensity);
        int rowSum    = (int) (10 * fdensity);
        toastView.setPadding(columnSum, rowSum, columnSum, rowSum);
        GradientDrawable gradientDrawable =
            new GradientDrawable();
        // An alpha of 199 out of 255 gives a mostly opaque black background behind the white text.
        gradientDrawable.setColor(Color.argb(199, 0, 0, 0));
        gradientDrawable.setCornerRadius(10 * fdensity);
        toastView.setBackground(gradientDrawable);
        FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams(
                -2, -2);
        layoutParams.gravity = Gravity.CENTER;
        // Starts fully transparent so the fade-in below runs from invisible.
        toastView.setAlpha(0f);
        decorView.addView(toastView, layoutParams);
        toastRef = new WeakReference(toastView);
        // 显示
        toastView.animate().alpha(1f).setDuration(200L).withEndAction(() -> {
            toastView.animate().alpha(0f).setStartDelay(duration).setDuration(250L).withEndAction(() -> {
                ViewGroup parent = (ViewGroup) toastView.getParent();
                if (parent != null) {
                    parent.removeView(toastView);
                }
            }).start();
        }).start();
    }

    @HippyMethod(name = "showToast")
    public void showToast(String value, Promise promise) {
        // Alias that uses the short duration.
        showToastShort(value, promise);
    }

    @HippyMethod(name = "showToastLong")
    public void showToastLong(String value, Promise promise) {
        showMessage(value, 3500L);
        // Resolves at once; the promise does not wait for the message to be shown or hidden.
        PromiseBuilder.create(promise).resolve();
    }

    @HippyMethod(name = "showToastShort")
    public void showToastShort(String value, Promise promise) {
        showMessage(value, 2000L);
        PromiseBuilder.create(promise).resolve();
    }

}
