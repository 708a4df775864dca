/*
 * Lets script read and write the system clipboard as plain text. Both methods post their work to
 * the UI thread and settle the promise there, so the caller's promise completes asynchronously.
 * Reading takes only the first item of the primary clip and coerces it to text. Writing replaces
 * the primary clip with a single plain-text item.
 */
package com.jalrevio.sdk.core.extend.module;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import dradelor.bridge.PromiseBuilder;

import com.talterio.toolkit.utils.ThreadUtils;
import com.talterio.toolkit.utils.Utils;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

@HippyNativeModule(name = "ClipboardModule")
public class ClipboardModule extends HippyNativeModuleBase {

    public ClipboardModule(HippyEngineContext context) {
        super(context);
    }

    /**
     * Resolves with an empty string when there is no clipboard service, no primary clip, no items,
     * or no text in the first item, so script never receives null. Only an exception rejects.
     */
    @HippyMethod(name = "getString")
    public void getString(Promise promise) {
        ThreadUtils.runOnUiThread(() -> {
            try {
                ClipboardManager cm = (ClipboardManager) Utils.getApp().getSystemService(Context.CLIPBOARD_SERVICE);
                String data = "";
                if (cm != null && cm.hasPrimaryClip()) {
                    ClipData clipData = cm.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        CharSequence t = clipData.getItemAt(0).getText();
                        data = t != null ? t.toString() : "";
                    }
                }
                PromiseBuilder.create(promise)
                        .resolveWith(data);
            } catch (Exception e) {
                PromiseBuilder.create(promise).rejectWith(e.getMessage());
            }
        });
    }

    @HippyMethod(name = "setString")
    public void setString(String text, Promise promise) {
        ThreadUtils.runOnUiThread(() -> {
            try {
                ClipboardManager cm = (ClipboardManager) Utils.getApp().getSystemService(Context.CLIPBOARD_SERVICE);
                // "text" is just the clip's label, and the content is the given string. A missing
                // clipboard service rejects the promise below instead of resolving.
                ClipData data = ClipData.newPlainText("text", text);
                if (cm != null) {
                    cm.setPrimaryClip(data);
                    PromiseBuilder.create(promise).resolve();
                } else {
                    PromiseBuilder.create(promise)
                            .rejectWith("ClipboardManager is null");
                }
            } catch (Exception e) {
                PromiseBuilder.create(promise).rejectWith(e.getMessage());
            }
        });
    }
}
