package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.talterio.toolkit.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function1;
import wechat.share.ShareAbortResult;
import wechat.share.ShareBeginResult;
import wechat.share.ShareCompletion;
import wechat.share.ShareGrantStore;
import wechat.share.ShareScene;
import wechat.share.ShareSessionManager;

/**
 * Joins WeChat's replies to WechatModule. Holds the one pending image share (ShareSessionManager)
 * and the read grant WeChat got for its image (ShareGrantStore, kept in preferences so that a grant
 * left by a process that ended before WeChat replied is revoked at the next start), and hands the
 * replies WXEntryActivity receives to the registered listeners.
 */
public final class ShareMessageHelper {
    public static final ShareMessageHelper INSTANCE = new ShareMessageHelper();
    private final ShareSessionManager sessions = new ShareSessionManager(null, 1, null);
    private final ShareGrantStore grants = new ShareGrantStore(
            () -> prefs().getString("grantUri", null),
            uri -> prefs().edit().putString("grantUri", (String) uri).commit(),
            () -> prefs().edit().remove("grantUri").commit());
    private final List<Function1> miniProgramListeners = new CopyOnWriteArrayList<>();
    private final List<Function1> shareListeners = new CopyOnWriteArrayList<>();

    private ShareMessageHelper() {
        grants.revokeGrant(uri -> {
            revoke((String) uri);
            return null;
        });
    }

    private static SharedPreferences prefs() {
        return Utils.getApp().getSharedPreferences("wechat_share", Context.MODE_PRIVATE);
    }

    private static void revoke(String uri) {
        Utils.getApp().revokeUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private void revokeGrant(String uri) {
        revoke(uri);
        grants.isCurrentGrant(uri);
    }

    public final void registerListeners(Function1 miniProgramListener, Function1 shareListener) {
        miniProgramListeners.add(miniProgramListener);
        shareListeners.add(shareListener);
    }

    public final void unregisterListeners(Function1 miniProgramListener, Function1 shareListener) {
        miniProgramListeners.remove(miniProgramListener);
        shareListeners.remove(shareListener);
    }

    /** Begins the pending share unless a younger one is pending; an expired one's grant is revoked. */
    public final boolean tryBegin(String requestId, ShareScene scene) {
        ShareBeginResult begun = sessions.beginShare(requestId, scene);
        if (begun.getExpiredGrantUri() != null) {
            revokeGrant(begun.getExpiredGrantUri());
        }
        return begun.isAccepted();
    }

    /** Records the content uri about to be granted to WeChat, with the pending share and in the store. */
    public final boolean track(String requestId, String grantUri) {
        return sessions.attachGrant(requestId, grantUri) && grants.storeGrant(grantUri);
    }

    /** Drops the pending share of requestId, revoking its grant. */
    public final void release(String requestId) {
        ShareAbortResult aborted = sessions.takeAbort(requestId);
        if (aborted != null && aborted.getGrantUri() != null) {
            revokeGrant(aborted.getGrantUri());
        }
    }

    /**
     * Hands a mini program's ext message to the listeners; true when one took it, so that this
     * process need not reopen the app for it.
     */
    public final boolean shouldIgnore(String extMsg) {
        for (Function1 listener : miniProgramListeners) {
            listener.invoke(extMsg);
        }
        return !miniProgramListeners.isEmpty();
    }

    /**
     * Completes the pending share whose request id WeChat's reply carries as its transaction: its
     * grant is revoked and the response goes to the listeners. False when no such share is pending.
     */
    public final boolean matchesShareResult(String transaction, int errCode) {
        ShareCompletion completion = sessions.completeShare(transaction, errCode);
        if (completion == null) {
            return false;
        }
        if (completion.getGrantUri() != null) {
            revokeGrant(completion.getGrantUri());
        }
        for (Function1 listener : shareListeners) {
            listener.invoke(completion.getResponse());
        }
        return true;
    }
}
