/*
 * Configures Gson so that JSON null strings read as empty strings and Android Intent and Bundle
 * objects convert to and from plain JSON objects. createGsonBuilder registers the three adapters.
 * IntentTypeAdapter writes each populated Intent field under a fixed name and hands the extras to
 * BundleTypeAdapter, which stores each entry as one JSON value. Reading reverses this, so only
 * what these adapters write survives a round trip: Bundle values other than strings, numbers and
 * booleans come back as their toString text.
 */
package io.github.obdania.network.retrofit;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;


public class GsonAdapters {
    public static Gson createGson() {
        return GsonAdapters.createGsonBuilder().create();
    }

    /**
     * Returning the builder lets callers add more settings before create, with these adapters
     * already registered.
     */
    public static GsonBuilder createGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(String.class, new GsonAdapters.StringNullAdapter());
        builder.registerTypeAdapter(Intent.class, new GsonAdapters.IntentTypeAdapter());
        builder.registerTypeAdapter(Bundle.class, new GsonAdapters.BundleTypeAdapter());
        return builder;
    }

    /**
     * Reading turns a JSON null into an empty string, while writing keeps null as JSON null, so a
     * null field written and read back becomes "".
     */
    public static class StringNullAdapter extends TypeAdapter<String> {

        @Override
        public String read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return "";
            }
            return reader.nextString();
        }

        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    }

    /**
     * Subclasses can extend the format through the two hooks: writeExtraFields adds properties
     * right after the object opens, and readExtraField gets every unknown name and returns true
     * once it has consumed that value.
     */
    public static class IntentTypeAdapter extends TypeAdapter<Intent> {
        // Supports unmarshalling additional field
        public boolean readExtraField(JsonReader in, Intent intent) {

            // Returning false makes read skip the value, which keeps the reader positioned at the
            // next name.
            return false;
        }

        // Supports marshalling additional field
        public void writeExtraFields(JsonWriter out, Intent intent) {

        }

        @Override
        public void write(JsonWriter out, Intent intent) throws IOException {
            if (intent == null) {
                out.nullValue();
                return;
            }
            out.beginObject();

            writeExtraFields(out, intent);

            // Empty or null action, type and package are left out rather than written as empty
            // strings.
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                out.name("action").value(action);
            }

            String type = intent.getType();
            if (!TextUtils.isEmpty(type)) {
                out.name("type").value(type);
            }

            String aPackage = intent.getPackage();
            if (!TextUtils.isEmpty(aPackage)) {
                out.name("package").value(aPackage);
            }

            ComponentName component = intent.getComponent();
            if (component != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("pkg", component.getPackageName());
                jsonObject.addProperty("cls", component.getClassName());
                // The component goes out as a string holding JSON text, not as a nested object,
                // which is why read parses it with org.json.
                out.name("component").value(jsonObject.toString());
            }

            if (intent.getData() != null) {
                out.name("dataUri").value(intent.getData().toString());
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The extras object is written in place as this property's value by a fresh
                // BundleTypeAdapter.
                out.name("extras");
                new BundleTypeAdapter().write(out, extras);
            }
            out.endObject();
        }

        @Override
        public Intent read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            Intent intent = new Intent();
            in.beginObject();
            while (in.hasNext()) {
                switch (in.nextName()) {
                    case "action":
                        intent.setAction(in.nextString());
                        break;
                    case "type":
                        // setType alone clears the data URI and setData clears the type, so both
                        // branches pass the other current value to setDataAndType; this lets type
                        // and dataUri arrive in either order.
                        intent.setDataAndType(intent.getData(), in.nextString());
                        break;
                    case "package":
                        intent.setPackage(in.nextString());
                        break;
                    case "component":
                        // A component string that is not valid JSON is printed and ignored; a
                        // missing pkg or cls becomes an empty string through optString.
                        try {
                            JSONObject object = new JSONObject(in.nextString());
                            intent.setComponent(new ComponentName(
                                    object.optString("pkg"),
                                    object.optString("cls")
                            ));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "dataUri":
                        intent.setDataAndType(Uri.parse(in.nextString()), intent.getType());
                        break;
                    case "extras":
                        intent.putExtras(new BundleTypeAdapter().read(in));
                        break;
                    default:
                        if (!readExtraField(in, intent)) {
                            in.skipValue();
                        }
                        break;
                }
            }
            in.endObject();
            return intent;
        }
    }

    public static class BundleTypeAdapter extends TypeAdapter<Bundle> {
        @Override
        public void write(JsonWriter out, Bundle bundle) throws IOException {
            if (bundle == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            // Each entry becomes one property, typed by a runtime instanceof check; anything else,
            // such as a nested Bundle or an array, is written as its toString text, and a null
            // value as JSON null.
            for (String key : bundle.keySet()) {
                out.name(key);
                Object value = bundle.get(key);
                if (value instanceof String) {
                    out.value((String) value);
                } else if (value instanceof Integer) {
                    out.value((Integer) value);
                } else if (value instanceof Long) {
                    out.value((Long) value);
                } else if (value instanceof Boolean) {
                    out.value((Boolean) value);
                } else if (value instanceof Float) {
                    out.value((Float) value);
                } else if (value instanceof Double) {
                    out.value((Double) value);
                } else {
                    out.value(value != null ? value.toString() : null);
                }
            }
            out.endObject();
        }

        @Override
        public Bundle read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            Bundle bundle = new Bundle();
            in.beginObject();
            while (in.hasNext()) {
                String key = in.nextName();
                JsonToken type = in.peek();
                switch (type) {
                    case STRING:
                        bundle.putString(key, in.nextString());
                        break;
                    case NUMBER:
                        // Every number is read as a double and then narrowed: whole values in int
                        // range become ints, other whole values become longs, and the rest become
                        // doubles. For example 3 gives int 3, 5000000000 gives a long and 2.5
                        // gives a double, so a written Float or Long may come back as another
                        // type.
                        double number = in.nextDouble();
                        if (number == Math.floor(number)) {
                            if (number <= Integer.MAX_VALUE && number >= Integer.MIN_VALUE) {
                                bundle.putInt(key, (int) number);
                            } else {
                                bundle.putLong(key, (long) number);
                            }
                        } else {
                            bundle.putDouble(key, number);
                        }
                        break;
                    case NULL:
                        in.nextNull();
                        // A JSON null is kept as a null string entry so the key still exists in
                        // the Bundle.
                        bundle.putString(key, null);
                        break;
                    case BOOLEAN:
                        bundle.putBoolean(key, in.nextBoolean());
                        break;
                    default:
                        // Objects and arrays are skipped whole, so those keys are absent after
                        // reading.
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
            return bundle;
        }
    }
}
