package dradelor.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalrevio.sdk.core.utils.EsIntent;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Builds an EsIntent from the JS side's description and starts it. The description is a list of
 * {name, value} pairs: "uri" (an intent: URI that the rest is added to), "action", "package",
 * "component" ("package/class"), "data", "category", "flags" (decimal); any other name is a
 * string extra. The launch mode travels in the EsIntent's own flags.
 */
public class EsIntentLauncher {
    public static final byte FLAG_START_ACTIVITY = 1;
    public static final byte FLAG_SEND_BROADCAST = 1 << 1;
    public static final byte FLAG_START_SERVICE = 1 << 2;

    public EsIntentLauncher() {
    }

    public EsIntent createIntent(String mode, List<String[]> args) throws URISyntaxException {
        EsIntent intent = new EsIntent();
        for (String[] arg : args) {
            String name = arg[0];
            String value = arg.length > 1 ? arg[1] : null;
            switch (name) {
                case "uri":
                    EsIntent parsed = EsIntent.fromUri(value, Intent.URI_INTENT_SCHEME);
                    parsed.fillIn(intent, 0);
                    intent = parsed;
                    break;
                case "action":
                    intent.setAction(value);
                    break;
                case "package":
                    intent.setPackage(value);
                    break;
                case "component":
                    intent.setComponent(ComponentName.unflattenFromString(value));
                    break;
                case "data":
                    intent.setData(Uri.parse(value));
                    break;
                case "category":
                    intent.addCategory(value);
                    break;
                case "flags":
                    intent.addFlags(Integer.parseInt(value));
                    break;
                default:
                    intent.putExtra(name, value);
                    break;
            }
        }
        switch (mode) {
            case "start":
                intent.addFlag(FLAG_START_ACTIVITY);
                break;
            case "broadcast":
                intent.addFlag(FLAG_SEND_BROADCAST);
                break;
            case "startservice":
                intent.addFlag(FLAG_START_SERVICE);
                break;
            default:
                throw new IllegalArgumentException("unknown launch mode: " + mode);
        }
        return intent;
    }

    public void launch(Context context, EsIntent intent) {
        if (intent.hasFlag(FLAG_SEND_BROADCAST)) {
            context.sendBroadcast(intent);
        } else if (intent.hasFlag(FLAG_START_SERVICE)) {
            context.startService(intent);
        } else {
            // Started from the application context, so the activity needs a task of its own.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
