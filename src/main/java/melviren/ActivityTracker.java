/*
 * Tracks the app's activities and whether it is in the foreground, fed by lifecycle callbacks that
 * init registers on the Application. The tracked list holds up to 100 live activities, newest
 * first, and finishAll finishes and forgets all of them. The foreground flag turns on when the
 * started count goes from 0 to 1 and off when it returns to 0, unless the last stop was for a
 * configuration change.
 */
package melviren;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;
import java.util.LinkedList;

public class ActivityTracker {
    /**
     * Eagerly created single instance, which getInstance returns.
     */
    public static final ActivityTracker instance = new ActivityTracker();
    /**
     * Stays null until init runs, so finishAll does nothing before then.
     */
    public LinkedList activities = null;
    public boolean foreground = false;

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void finishAll() {
        if (this.activities != null) {
            Iterator iterator = this.activities.iterator();
            while (iterator.hasNext()) {
                ((Activity) iterator.next()).finish();
            }
            // Cleared right after finishing, so the later onActivityDestroyed calls find nothing
            // to remove.
            this.activities.clear();
        }
    }

    public void init(Application application) {
        this.activities = new LinkedList();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Number of activities started and not yet stopped.
            private int startedCount = 0;
            // Set only in onActivityStopped, so it reflects the most recent stop.
            private boolean changingConfig = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Newest activities go at the head, so removeLast drops the oldest created one.
                ActivityTracker.this.activities.addFirst(activity);
                // Keep only the 100 most recently created activities
                if (ActivityTracker.this.activities.size() > 100) {
                    ActivityTracker.this.activities.removeLast();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                this.startedCount++;
                // On rotation, the stop sets changingConfig true and the count goes from 1 to 0
                // with the flag kept. The recreated activity's start then goes from 0 to 1 but is
                // skipped, so foreground stays true throughout.
                if (this.startedCount == 1 && !this.changingConfig) {
                    ActivityTracker.this.foreground = true;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A stop caused by a configuration change does not mean the app left the foreground
                this.changingConfig = activity.isChangingConfigurations();
                this.startedCount--;
                if (this.startedCount == 0 && !this.changingConfig) {
                    ActivityTracker.this.foreground = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Does nothing if the activity was already evicted by the cap or cleared by
                // finishAll.
                ActivityTracker.this.activities.remove(activity);
            }
        });
    }

    public boolean isForeground() {
        return this.foreground;
    }
}
