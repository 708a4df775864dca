package tv.huan.mobile.xiaoyou.cast.ui.common;

/** The consent gate's host in tests: records that the app load ran. */
public class GateActivity extends BaseCheckUserPolicyActivity {
    public volatile boolean loaded;

    @Override
    public void onAppLoad() {
        loaded = true;
    }
}
