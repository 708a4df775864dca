/*
 * Drives native views of the loaded JS app from a list of step arguments. run first waits for the
 * Hippy engine of the current HomeActivity to have a root view, then mounts a component, calls a
 * UI function on a view, or plays a touch gesture on it. Mounted views are kept in a static map by
 * component name so later steps can find them, while a numeric name is looked up by view id
 * through the engine. Gestures are MotionEvents that share one down time and go straight to the
 * view's dispatchTouchEvent. Between events, idle advances the Robolectric main looper and its
 * clock so handlers run.
 */
package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.load.AppHost;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.modules.PromiseImpl;
import tv.huan.mobile.xiaoyou.cast.ui.screen.HomeActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The run command's view steps: the JS front end's part for native views. A view is named by its
 * id or by its component name (the last one mounted under it).
 */
public final class ViewSteps {
    /**
     * Maps a component name to the view created for it. A second mount under the same name
     * replaces the entry. The map is static, so entries outlive a single run call.
     */
    private static final Map<String, View> mounted = new HashMap<>();

    private ViewSteps() {
    }

    /** Runs the step at args[i]; returns the index of its last argument. */
    static int run(Activity current, List<String> args, int i) throws Exception {
        // Resolved before the switch, so every step, even an unknown one, first waits up to 10 s
        // for the JS app to load.
        HippyEngine engine = engine(current);
        switch (args.get(i)) {
            case "mount": {
                // mount <component> <props as JSON object>
                String name = args.get(++i);
                mounted.put(name, engine.createView(name, args.get(++i)));
                break;
            }
            case "view-call": {
                // view-call <view> <function> <args as JSON array>
                View view = view(engine, args.get(++i));
                String function = args.get(++i);
                // The promise is printed after 100 ms of idling, so the output shows whatever
                // state it reached by then; the step does not wait for it to settle.
                PromiseImpl promise = engine.callUIFunction(view.getId(), function, args.get(++i));
                idle(100);
                System.out.println("[view] " + view.getId() + " " + function + " " + promise);
                break;
            }
            case "touch": {
                // touch <view> tap|drag|pinch <x,y | x1,y1,x2,y2 | cx,cy,scale> (view pixels)
                View view = view(engine, args.get(++i));
                String gesture = args.get(++i);
                // Coordinates come as comma-separated floats with spaces trimmed, so "10, 20"
                // gives n = {10, 20}. Too few numbers for the gesture end in an
                // ArrayIndexOutOfBoundsException.
                String[] v = args.get(++i).split(",");
                float[] n = new float[v.length];
                for (int k = 0; k < v.length; k++) n[k] = Float.parseFloat(v[k].trim());
                switch (gesture) {
                    // A tap is a drag of zero steps: down and up at the same point with one 16 ms
                    // idle between them and no moves.
                    case "tap": drag(view, n[0], n[1], n[0], n[1], 0); break;
                    case "drag": drag(view, n[0], n[1], n[2], n[3], 10); break;
                    case "pinch": pinch(view, n[0], n[1], n[2]); break;
                    default: throw new IllegalArgumentException("unknown gesture: " + gesture);
                }
                break;
            }
            default: throw new IllegalArgumentException("unknown step: " + args.get(i));
        }
        // i has been advanced past each argument the step consumed, so the caller resumes at i +
        // 1.
        return i;
    }

    private static HippyEngine engine(Activity current) throws InterruptedException {
        // Polls every 10 ms of looper time for up to 10 s of wall-clock time. Only a HomeActivity
        // carries the host, so any other current activity runs into the timeout.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; idle(10)) {
            AppHost host = current instanceof HomeActivity ? ((HomeActivity) current).hippyEngine : null;
            if (host != null && host.engine != null && host.engine.getEngineContext().getRootView() != null) return host.engine;
        }
        throw new IllegalStateException("no module: the JS app is not loaded");
    }

    private static View view(HippyEngine engine, String name) {
        // A name of all digits is treated as a view id and anything else as a mounted component
        // name, so a component named only with digits cannot be reached by name.
        View view = name.matches("\\d+") ? engine.getView(Integer.parseInt(name)) : mounted.get(name);
        if (view == null) throw new IllegalArgumentException("no view mounted: " + name);
        return view;
    }

    /** One finger down at (x1, y1), moved in the given number of steps to (x2, y2), then lifted. */
    static void drag(View view, float x1, float y1, float x2, float y2, int steps) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, new float[][]{{x1, y1}});
        // With steps = 10 from (0,0) to (100,50), move k lies at t = k/10, so the fourth move is
        // at (40, 20) and the tenth lands on the end point. With steps = 0 the loop is skipped.
        for (int k = 1; k <= steps; k++) {
            idle(16);
            float t = k / (float) steps;
            send(view, down, MotionEvent.ACTION_MOVE, new float[][]{{x1 + (x2 - x1) * t, y1 + (y2 - y1) * t}});
        }
        idle(16);
        send(view, down, MotionEvent.ACTION_UP, new float[][]{{x2, y2}});
    }

    /** Two fingers 200 px apart across (cx, cy), spread in 10 steps to scale times that, then lifted. */
    static void pinch(View view, float cx, float cy, float scale) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        // This is half the finger spread: the fingers start at cx - 100 and cx + 100.
        float d = 100;
        send(view, down, MotionEvent.ACTION_DOWN, new float[][]{{cx - d, cy}});
        // The second finger goes down with its pointer index 1 packed into the action bits, and
        // this event carries both pointers.
        send(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - d, cy}, {cx + d, cy}});
        float s = d;
        for (int k = 1; k <= 10; k++) {
            idle(16);
            // The half spread grows linearly to d * scale. For example, scale 2 gives s = 110 at k
            // = 1 and 200 at k = 10, so the fingers end 400 px apart. s keeps its last value for
            // the lifting events.
            s = d * (1 + (scale - 1) * k / 10f);
            send(view, down, MotionEvent.ACTION_MOVE, new float[][]{{cx - s, cy}, {cx + s, cy}});
        }
        idle(16);
        // The second finger is lifted first, with both pointers still in the event. The final
        // ACTION_UP then carries only the first finger.
        send(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - s, cy}, {cx + s, cy}});
        send(view, down, MotionEvent.ACTION_UP, new float[][]{{cx - s, cy}});
    }

    private static void send(View view, long downTime, int action, float[][] points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int k = 0; k < points.length; k++) {
            props[k] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so index 0 is the same first finger in every event
            // of a gesture.
            props[k].id = k;
            props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[k] = new MotionEvent.PointerCoords();
            coords[k].x = points[k][0];
            coords[k].y = points[k][1];
            coords[k].pressure = 1;
            coords[k].size = 1;
        }
        // All events of a gesture share the down time of their ACTION_DOWN, while the event time
        // is read anew. The trailing arguments set meta state, button state, device, edge flags,
        // source and flags to 0, and x and y precision to 1.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled as soon as dispatch returns.
        event.recycle();
    }

    /** Lets the main looper and time run for ms. */
    static void idle(long ms) throws InterruptedException {
        // First runs the work already due, then steps in 10 ms slices. Each slice is a real sleep,
        // letting background threads work, plus a matching advance of the looper clock. ms is
        // rounded up to a multiple of 10, and 0 only runs the due work.
        shadowOf(Looper.getMainLooper()).idle();
        for (long k = 0; k < ms; k += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
