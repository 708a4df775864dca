/*
 * Lets Hippy script calls check permission status, request permissions and open this app's
 * settings screen. The status and request methods find a PermissionHelper.Host behind the engine's
 * root view. They convert the script's string array to String[] and return the helper's int[] as a
 * HippyArray. When no host is found they reject with the thrown exception's message. Opening
 * settings needs no host; it uses the context from Utils.getApp() instead.
 */
package com.jalrevio.sdk.core.extend.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import dradelor.bridge.PromiseBuilder;

import com.talterio.toolkit.utils.Utils;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.renderer.NativeRenderContext;

import permission.PermissionHelper;

@HippyNativeModule(name = "PermissionModule")
public class PermissionModule extends HippyNativeModuleBase {
    public PermissionModule(HippyEngineContext context) {
        super(context);
    }

    /**
     * Copies each int in order, so an empty array yields an empty HippyArray; a null array throws
     * NullPointerException from the enhanced for loop.
     */
    public final HippyArray toHippyArray(int[] values) {
        HippyArray array = new HippyArray();
        for (int value :
                values) {
            array.pushInt(value);
        }
        return array;
    }

    /**
     * Reads each element with getString, so the result keeps the script array's order and length.
     */
    public final String[] toStringArray(HippyArray array){
        String[] stringArray = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            stringArray[i] = array.getString(i);
        }
        return stringArray;
    }

    /**
     * Returns null unless the hosting context, after unwrapping a NativeRenderContext, implements
     * PermissionHelper.Host.
     */
    public final PermissionHelper.Host getPermissionHelper(){
        // With no root view there is no context to inspect, so the method falls through to return
        // null.
        View rootView = mContext.getRootView();
        if (rootView != null) {
            Context context = rootView.getContext();
            // The render context wraps the hosting context, so it is unwrapped once before the
            // Host check; without this a hosting context that implements Host would be hidden
            // behind the wrapper.
            if (context instanceof NativeRenderContext) {
                context = ((NativeRenderContext) context).getBaseContext();
            }
            if (context instanceof PermissionHelper.Host) {
                return (PermissionHelper.Host) context;
            }
        }
        return null;
    }

    @HippyMethod(name = "getPermissionsStatus")
    public void getPermissionsStatus(HippyArray permissions, Promise promise) {
        try {
            PermissionHelper.Host helper = getPermissionHelper();
            if (helper != null) {
                int[] result = helper.getPermissionsStatus(toStringArray(permissions));
                PromiseBuilder.create(promise).resolveWith(toHippyArray(result));
            } else {
                // Throwing here sends the missing-host case through the same catch, so the promise
                // is rejected with "PermissionHelper not found".
                throw new Exception("PermissionHelper not found");
            }
        } catch (Exception e) {
            PromiseBuilder.create(promise).rejectWith(e.getMessage());
        }
    }

    @HippyMethod(name = "requestPermissions")
    public void requestPermissions(HippyArray permissions, Promise promise) {
        try {
            PermissionHelper.Host helper = getPermissionHelper();
            if (helper != null) {
                // The promise is settled later from the helper's callback, not here. The
                // callback's result is cast to int[], and an exception thrown inside the callback
                // is outside this try block.
                helper.requestPermission(toStringArray(permissions), result  -> {
                    PromiseBuilder.create(promise).resolveWith(toHippyArray((int[]) result));
                });
            } else {
                throw new Exception("PermissionHelper not found");
            }
        } catch (Exception e) {
            PromiseBuilder.create(promise).rejectWith(e.getMessage());
        }
    }

    @HippyMethod(name = "openAppSettings")
    public void openAppSettings(Promise promise) {
        try {
            // FLAG_ACTIVITY_NEW_TASK below lets startActivity succeed from a context that is not
            // an Activity.
            Context context = Utils.getApp();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" URI carrying this app's package name points the details screen at this
            // app.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            PromiseBuilder.create(promise).resolve();
        } catch (Exception e) {
            PromiseBuilder.create(promise).rejectWith(e.getMessage());
        }
    }
}
