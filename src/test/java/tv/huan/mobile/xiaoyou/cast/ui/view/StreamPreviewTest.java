/*
 * Measures StreamPreview in a set-up Activity at exactly 1080 wide and at most 2000 high, first
 * with ActiveStateNotifier inactive and then active.
 */
package tv.huan.mobile.xiaoyou.cast.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.mirror.ActiveStateNotifier;

/** StreamPreview sizes itself 16:9 unless cropped (its preview of the push: ScreenPushTest). */
@RunWith(RobolectricTestRunner.class)
public class StreamPreviewTest {
    @After
    public void tearDown() {
        // ActiveStateNotifier.INSTANCE is shared across the process, so the active state is reset
        // for later tests.
        ActiveStateNotifier.INSTANCE.setActive(false);
    }

    @Test
    public void heightIsSixteenByNineUnlessCroppedWithAParentHeight() {
        StreamPreview preview = new StreamPreview(Robolectric.buildActivity(Activity.class).setup().get(), null);
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);

        preview.measure(width, height);
        // 1080 × 9 / 16 = 607.5, truncated to 607.
        assertEquals(607, preview.getMeasuredHeight());

        ActiveStateNotifier.INSTANCE.setActive(true);
        preview.measure(width, height);
        // When active, the preview takes the full 2000 that the AT_MOST spec allows.
        assertEquals(2000, preview.getMeasuredHeight());
    }
}
