package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The run command's WeChat steps and the stand-in WeChat app they install (the WeChat app is not
 * here). The stand-in is the package com.tencent.mm in Robolectric's package manager, signed with
 * the certificate the OpenSDK checks for and declaring the OpenSDK level this SDK speaks, with a
 * launcher activity, the SDK's entry activity and its comm provider. It takes what the SDK sends
 * (share intents, mini-program launches), checks and prints them, and answers the last one, as
 * WeChat does, by starting the app's .wxapi.WXEntryActivity with the SDK's own response extras.
 */
public final class WechatSteps {
    static final String PACKAGE = "com.tencent.mm";
    /** The last request taken: its SDK command type, transaction and sending app. */
    private static int lastType;
    private static String lastTransaction;
    private static String lastApp;
    /** The token last handed to the SDK. */
    private static String token;

    private WechatSteps() {
    }

    /** Runs `wechat install` or `wechat reply <errCode> <extMsg>` at args[i]; returns the index of its last argument. */
    static int run(Application app, List<String> args, int i) {
        String what = args.get(++i);
        if ("install".equals(what)) {
            install(app);
        } else if ("reply".equals(what)) {
            reply(app, Integer.parseInt(args.get(++i)), args.get(++i));
        } else {
            throw new IllegalArgumentException("unknown wechat step: " + what);
        }
        return i;
    }

    public static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "stand-in";
        info.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(WechatSteps.class.getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addDataScheme("weixin");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(PACKAGE, "com.tencent.mm.plugin.base.stub.WXEntryActivity"));
        Robolectric.buildContentProvider(CommProvider.class).create("com.tencent.mm.sdk.comm.provider");
        System.out.println("[wechat] installed " + PACKAGE);
    }

    private static boolean installed(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PACKAGE, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** An activity start the SDK sent to WeChat: a launch, or a request to its entry activity. */
    private static void receive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("_wxapi_command_type")) {
            System.out.println("[wechat] opened: " + intent.getComponent().flattenToShortString());
            return;
        }
        String app = extras.getString("_mmessage_appPackage");
        byte[] checksum = a.a(extras.getString("_mmessage_content"), extras.getInt("_mmessage_sdkVersion"), app);
        if (!Arrays.equals(checksum, extras.getByteArray("_mmessage_checksum"))) {
            System.out.println("[wechat] request refused: bad checksum from " + app);
            return;
        }
        if (token == null || !token.equals(extras.getString("_message_token"))) {
            System.out.println("[wechat] request refused: not the token given to " + app);
            return;
        }
        token = null;
        int type = extras.getInt("_wxapi_command_type");
        if (type != 2) {
            System.out.println("[wechat] request type " + type + " from " + app + " not handled");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req(extras);
        byte[] thumb = req.message.thumbData;
        BitmapFactory.Options thumbSize = decode(thumb);
        String path = ((WXImageObject) req.message.mediaObject).imagePath;
        String image;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
            byte[] bytes = in.readAllBytes();
            BitmapFactory.Options size = decode(bytes);
            image = bytes.length + " bytes read, " + size.outMimeType + " " + size.outWidth + "x" + size.outHeight;
        } catch (Exception e) {
            image = "not readable: " + e;
        }
        System.out.println("[wechat] share request from " + app + ": transaction=" + req.transaction + " scene=" + req.scene
                + " thumb=" + thumb.length + " bytes " + thumbSize.outMimeType + " " + thumbSize.outWidth + "x" + thumbSize.outHeight
                + " image=" + path + " (" + image + ")");
        taken(type, req.transaction, app);
    }

    private static BitmapFactory.Options decode(byte[] bytes) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        return size;
    }

    private static void taken(int type, String transaction, String app) {
        lastType = type;
        lastTransaction = transaction;
        lastApp = app;
    }

    /** Answers the last request: errCode 0 done, -2 cancelled by the user; extMsg is a mini program's message back. */
    public static void reply(Context context, int errCode, String extMsg) {
        BaseResp resp;
        if (lastType == 19) {
            WXLaunchMiniProgram.Resp launched = new WXLaunchMiniProgram.Resp();
            launched.extMsg = extMsg;
            resp = launched;
        } else if (lastType == 2) {
            resp = new SendMessageToWX.Resp();
        } else {
            throw new IllegalStateException("the stand-in WeChat has no request to answer");
        }
        resp.errCode = errCode;
        resp.transaction = lastTransaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + lastApp;
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", Build.SDK_INT);
        extras.putString("_mmessage_appPackage", PACKAGE);
        extras.putByteArray("_mmessage_checksum", a.a(content, Build.SDK_INT, PACKAGE));
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Intent answer = new Intent().setClassName(lastApp, lastApp + ".wxapi.WXEntryActivity").putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("[wechat] reply to " + lastApp + ": type=" + lastType + " errCode=" + errCode + " transaction=" + lastTransaction + " extMsg=" + extMsg);
        lastType = 0;
        // Started as the system starts another app's activity: only an exported one in the manifest.
        ResolveInfo target = context.getPackageManager().resolveActivity(answer, 0);
        if (target == null || !target.activityInfo.exported) {
            System.out.println("[wechat] reply not delivered: no exported " + answer.getComponent().getClassName());
            return;
        }
        try {
            Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), answer).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** WeChat's comm provider: the SDK queries it for a token and to launch a mini program. */
    public static class CommProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if ("/genTokenForOpenSdk".equals(uri.getPath())) {
                // A token for the next request, which is to carry it back.
                token = java.util.UUID.randomUUID().toString();
                MatrixCursor cursor = new MatrixCursor(new String[]{"token"});
                cursor.addRow(new Object[]{token});
                return cursor;
            }
            if ("/launchWXMiniprogram".equals(uri.getPath())) {
                // args: appId, userName, path, miniprogramType, extData
                System.out.println("[wechat] launch mini program from appId=" + args[0] + ": userName=" + args[1] + " path=" + args[2] + " type=" + args[3]);
                // The caller: under Robolectric, the one app there is.
                taken(19, null, getContext().getPackageName());
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Hands activity starts aimed at the stand-in WeChat to it; others go on as before. */
    @Implements(value = Instrumentation.class, isInAndroidSdk = false)
    public static class WechatApp extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                Intent intent, int requestCode, Bundle options) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName()) && installed(who)) {
                receive(who, intent);
                return null;
            }
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }
}
