/*
 * Requests screen projection permission with the intent's "params" bundle and reports every
 * outcome to ProjectionManager as a ProjectionResult. A grant carries only the intent, a start-up
 * exception carries only the error, and a denial carries neither. ProjectionResult is a value
 * holder whose equality covers both fields.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen;

import app.mirror.ProjectionManager;

import android.content.Intent;
import android.os.Bundle;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import tv.huan.mobile.xiaoyou.cast.mirror.hippy.screen.BaseScreenProjectionActivity;

public final class RequestProjectionPermissionActivity extends BaseScreenProjectionActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle paramsBundle = getIntent().getBundleExtra("params");
        try {
            requestScreenProjectionPermission(paramsBundle);
        } catch (Exception error) {
            // Mask 1 clears the intent argument and keeps the exception.
            ProjectionManager.Companion.getInstance().handlePermissionResult(new ProjectionResult((Intent) null, error, 1, (DefaultConstructorMarker) null));
        }
    }

    @Override
    public void onProjectionPermissionGranted(Intent intent) {
        // Mask 2 keeps the intent and clears the exception.
        ProjectionManager.Companion.getInstance().handlePermissionResult(new ProjectionResult(intent, (Exception) null, 2, (DefaultConstructorMarker) null));
    }

    @Override
    public void onProjectionPermissionDenied() {
        // Mask 3 clears both, so a denial is the only result with neither data nor an exception.
        ProjectionManager.Companion.getInstance().handlePermissionResult(new ProjectionResult((Intent) null, (Exception) null, 3, (DefaultConstructorMarker) null));
    }

    public static final class ProjectionResult {
        public final Intent data;
        public final Exception exception;

        public ProjectionResult(Intent intent, Exception exc) {
            this.data = intent;
            this.exception = exc;
        }

        /** Default-argument constructor: bit 1 of the mask clears the intent, bit 2 clears the exception. */
        public ProjectionResult(Intent intent, Exception exc, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
            // For example, mask 3 yields (null, null) whatever was passed, and mask 0 keeps both
            // arguments.
            this((defaultsMask & 1) != 0 ? null : intent, (defaultsMask & 2) != 0 ? null : exc);
        }

        public final Intent getData() {
            return this.data;
        }

        public final Exception getException() {
            return this.exception;
        }

        @Override
        public String toString() {
            return "ProjectionResult(data=" + this.data + ", exception=" + this.exception + ")";
        }

        @Override
        public int hashCode() {
            // A null field hashes to 0. With only an exception the result is the exception's hash;
            // with only an intent it is 31 times the intent's hash.
            int result = (this.data == null ? 0 : this.data.hashCode()) * 31;
            return result + (this.exception != null ? this.exception.hashCode() : 0);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ProjectionResult)) {
                return false;
            }
            ProjectionResult projectionResult = (ProjectionResult) other;
            // Objects.equals treats two null fields as equal, so two denial results compare equal.
            if (!Objects.equals(this.data, projectionResult.data)) {
                return false;
            }
            if (!Objects.equals(this.exception, projectionResult.exception)) {
                return false;
            }
            return true;
        }
    }
}
