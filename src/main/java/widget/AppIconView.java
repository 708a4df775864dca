package widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * Shows the icon of an installed app, with its corners rounded to the given radius.
 */
public class AppIconView extends ImageView {
    private int radius;

    public AppIconView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }

    /**
     * An app that is not installed shows no icon.
     */
    public void setPackageName(String packageName) {
        try {
            setImageDrawable(getContext().getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            setImageDrawable(null);
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidateOutline();
    }
}
