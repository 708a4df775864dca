package w4;

import com.jalrevio.sdk.core.extend.component.AppIconViewController;
import com.jalrevio.sdk.core.extend.module.AppModule;
import com.jalrevio.sdk.core.extend.module.ClipboardModule;
import com.jalrevio.sdk.core.extend.module.DeviceInfoModule;
import com.jalrevio.sdk.core.extend.module.EnvModule;
import com.jalrevio.sdk.core.extend.module.NetworkInfoModule;
import com.jalrevio.sdk.core.extend.module.PermissionModule;
import com.jalrevio.sdk.core.extend.module.ToastModule;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import tv.huan.mobile.xiaoyou.cast.module.AlbumModule;
import tv.huan.mobile.xiaoyou.cast.module.FileTransferModule;

import tv.huan.mobile.xiaoyou.cast.module.P2pMirrorModule;
import tv.huan.mobile.xiaoyou.cast.module.ScreenPushModule;
import tv.huan.mobile.xiaoyou.cast.module.TvMirrorModule;
import tv.huan.mobile.xiaoyou.cast.component.XyCanvas2DViewController;
import tv.huan.mobile.xiaoyou.cast.component.XySvgImageViewController;
import tv.huan.mobile.xiaoyou.cast.component.XyVideoViewController;
import tv.huan.mobile.xiaoyou.cast.component.XyZoomImageViewController;

import tv.huan.mobile.xiaoyou.cast.mirror.hippy.DirectCastModule;
import tv.huan.mobile.xiaoyou.cast.module.MediaShareModule;
import tv.huan.mobile.xiaoyou.cast.module.TextShareModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import canvas2d.AssetException;
import tv.huan.mobile.xiaoyou.cast.module.Canvas2DModule;
import tv.huan.mobile.xiaoyou.cast.module.DlnaMirrorModule;
import tv.huan.mobile.xiaoyou.cast.module.DlnaModule;
import tv.huan.mobile.xiaoyou.cast.module.HLogModule;
import tv.huan.mobile.xiaoyou.cast.module.MirrorControlModule;
import tv.huan.mobile.xiaoyou.cast.module.NetworkDiagnosticsModule;
import tv.huan.mobile.xiaoyou.cast.module.PickerModule;
import tv.huan.mobile.xiaoyou.cast.module.ScanModule;
import tv.huan.mobile.xiaoyou.cast.module.UmengModule;
import tv.huan.mobile.xiaoyou.cast.module.UploadModule;
import tv.huan.mobile.xiaoyou.cast.module.WechatModule;

/**
 * The app's own Hippy API: every native module and view controller the JS app can use.
 */
public class CoreApiProvider implements HippyAPIProvider {
    @Override
    public Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> getNativeModules(HippyEngineContext context) {
        Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> modules = new LinkedHashMap<>();
        modules.put(AppModule.class, () -> new AppModule(context));
        modules.put(ClipboardModule.class, () -> new ClipboardModule(context));
        modules.put(DeviceInfoModule.class, () -> new DeviceInfoModule(context));
        modules.put(DirectCastModule.class, () -> new DirectCastModule(context));
        modules.put(DlnaModule.class, () -> new DlnaModule(context));
        modules.put(DlnaMirrorModule.class, () -> new DlnaMirrorModule(context));
        modules.put(EnvModule.class, () -> new EnvModule(context));
        modules.put(NetworkInfoModule.class, () -> new NetworkInfoModule(context));
        modules.put(PermissionModule.class, () -> new PermissionModule(context));
        modules.put(ScreenPushModule.class, () -> new ScreenPushModule(context));
        modules.put(P2pMirrorModule.class, () -> new P2pMirrorModule(context));
        modules.put(TvMirrorModule.class, () -> new TvMirrorModule(context));
        modules.put(ToastModule.class, () -> new ToastModule(context));
        modules.put(HLogModule.class, () -> new HLogModule(context));
        modules.put(UmengModule.class, () -> new UmengModule(context));
        modules.put(NetworkDiagnosticsModule.class, () -> new NetworkDiagnosticsModule(context));
        modules.put(MirrorControlModule.class, () -> new MirrorControlModule(context));
        modules.put(UploadModule.class, () -> new UploadModule(context));
        modules.put(Canvas2DModule.class, () -> {
            try {
                return new Canvas2DModule(context);
            } catch (AssetException e) {
                throw new IllegalStateException(e);
            }
        });
        modules.put(FileTransferModule.class, () -> new FileTransferModule(context));
        modules.put(AlbumModule.class, () -> new AlbumModule(context));
        modules.put(WechatModule.class, () -> new WechatModule(context));
        modules.put(PickerModule.class, () -> new PickerModule(context));
        modules.put(ScanModule.class, () -> new ScanModule(context));
        modules.put(TextShareModule.class, () -> new TextShareModule(context));
        modules.put(MediaShareModule.class, () -> new MediaShareModule(context));
        return modules;
    }

    @Override
    public List<Class<? extends HippyJavaScriptModule>> getJavaScriptModules() {
        List<Class<? extends HippyJavaScriptModule>> modules = new ArrayList<>();
        modules.add(EventDispatcher.class);
        return modules;
    }

    @Override
    public List<Class<? extends HippyViewController>> getControllers() {
        List<Class<? extends HippyViewController>> controllers = new ArrayList<>();
        controllers.add(AppIconViewController.class);
        controllers.add(XyCanvas2DViewController.class);
        controllers.add(XySvgImageViewController.class);
        controllers.add(XyVideoViewController.class);
        controllers.add(XyZoomImageViewController.class);
        return controllers;
    }
}
