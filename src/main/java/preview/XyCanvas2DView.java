package preview;

import android.content.Context;
import android.view.View;

public class XyCanvas2DView extends View {
    public XyCanvas2DView(Context context) { super(context); }
    public void setDocumentJson(String v) {}
    public void setGestureEnabled(boolean v) {}
    public void setActiveNodeId(String v) {}
    public void setInteractionBarrierId(String v) {}
    public void setSelectionOverlayVisible(boolean v) {}
}
