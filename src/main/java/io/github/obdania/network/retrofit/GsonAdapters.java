package io.github.obdania.network.retrofit;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import k5.e_2;
import k5.f_2;
import k5.k_2;
import k5.q_2;

import org.json.JSONException;
import org.json.JSONObject;

import r5.a_2;
import r5.b_2;
import r5.c_2;

public class GsonAdapters {
    public static e_2 createGson() {
        return GsonAdapters.createGsonBuilder().b();
    }

    /**
     * The builder is returned unbuilt so callers can add more settings; createGson builds it with
     * these three adapters always registered.
     */
    public static f_2 createGsonBuilder() {
        f_2 builder = new f_2();
        builder.d(String.class, new GsonAdapters.StringNullAdapter());
        builder.d(Intent.class, new GsonAdapters.IntentTypeAdapter());
        builder.d(Bundle.class, new GsonAdapters.BundleTypeAdapter());
        return builder;
    }

    public static class StringNullAdapter extends q_2<String> {

        @Override
        public String read(a_2 reader) throws IOException {
            // A NULL token is consumed and read back as an empty string instead of null.
            if (reader.I0() == b_2.NULL) {
                reader.x0();
                return "";
            }
            return reader.B0();
        }

        @Override
        public void write(c_2 writer, String value) throws IOException {
            if (value == null) {
                writer.S();
                return;
            }
            writer.Q0(value);
        }
    }

    /**
     * Only non-empty action, type and package, the component, the data and the extras are written.
     * Flags, categories and other Intent state are not kept.
     */
    public static class IntentTypeAdapter extends q_2<Intent> {
        // Supports unmarshalling additional field
        public boolean readExtraField(a_2 in, Intent intent) {

            // Returning false makes read skip the field's value. An override returning true must
            // consume that value itself.
            return false;
        }

        // Supports marshalling additional field
        public void writeExtraFields(c_2 out, Intent intent) {

        }

        @Override
        public void write(c_2 out, Intent intent) throws IOException {
            if (intent == null) {
                out.S();
                return;
            }
            out.d();

            // Extra field names must differ from action, type, package, component, dataUri and
            // extras, because read matches those names first and never passes them to
            // readExtraField.
            writeExtraFields(out, intent);

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                out.O("action").Q0(action);
            }

            String type = intent.getType();
            if (!TextUtils.isEmpty(type)) {
                out.O("type").Q0(type);
            }

            String aPackage = intent.getPackage();
            if (!TextUtils.isEmpty(aPackage)) {
                out.O("package").Q0(aPackage);
            }

            ComponentName component = intent.getComponent();
            if (component != null) {
                k_2 jsonObject = new k_2();
                jsonObject.o("pkg", component.getPackageName());
                jsonObject.o("cls", component.getClassName());
                // The component is stored as JSON text inside a string value, not as a nested
                // object. read parses that text back with JSONObject.
                out.O("component").Q0(jsonObject.toString());
            }

            if (intent.getData() != null) {
                out.O("dataUri").Q0(intent.getData().toString());
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                out.O("extras");
                // Extras go through BundleTypeAdapter, so only its handled value types keep their
                // type.
                new BundleTypeAdapter().write(out, extras);
            }
            out.q();
        }

        @Override
        public Intent read(a_2 in) throws IOException {
            Intent intent = new Intent();
            in.b();
            while (in.E()) {
                switch (in.q0()) {
                    case "action":
                        intent.setAction(in.B0());
                        break;
                    case "type":
                        intent.setType(in.B0());
                        break;
                    case "package":
                        intent.setPackage(in.B0());
                        break;
                    case "component":
                        try {
                            // A missing pkg or cls becomes an empty string through optString.
                            JSONObject object = new JSONObject(in.B0());
                            intent.setComponent(new ComponentName(
                                    object.optString("pkg"),
                                    object.optString("cls")
                            ));
                        } catch (JSONException e) {
                            // A malformed component string is printed and skipped, leaving the
                            // component unset.
                            e.printStackTrace();
                        }
                        break;
                    case "dataUri":
                        intent.setData(Uri.parse(in.B0()));
                        break;
                    case "extras":
                        // putExtras merges into any extras already on the intent rather than
                        // replacing them.
                        intent.putExtras(new BundleTypeAdapter().read(in));
                        break;
                    default:
                        if (!readExtraField(in, intent)) {
                            in.e1();
                        }
                        break;
                }
            }
            in.q();
            return intent;
        }
    }

    /**
     * Written as a flat object. String, Integer, Long, Boolean, Float and Double each get their
     * own write call. Any other value, including nested Bundles and arrays, is written as its
     * toString() text, and null stays null.
     */
    public static class BundleTypeAdapter extends q_2<Bundle> {
        @Override
        public void write(c_2 out, Bundle bundle) throws IOException {
            if (bundle == null) {
                out.S();
                return;
            }
            out.d();
            for (String key : bundle.keySet()) {
                out.O(key);
                Object obj = bundle.get(key);
                if (obj instanceof String) {
                    out.Q0((String) obj);
                } else if (obj instanceof Integer) {
                    out.P0((Integer) obj);
                } else if (obj instanceof Long) {
                    out.P0((Long) obj);
                } else if (obj instanceof Boolean) {
                    out.N0((Boolean) obj);
                } else if (obj instanceof Float) {
                    out.P0((Float) obj);
                } else if (obj instanceof Double) {
                    out.P0((Double) obj);
                } else {
                    out.Q0(obj != null ? obj.toString() : null);
                }
            }
            out.q();
        }

        @Override
        public Bundle read(a_2 in) throws IOException {
            Bundle bundle = new Bundle();
            in.b();
            while (in.E()) {
                String key = in.q0();
                b_2 type = in.I0();
                switch (type) {
                    case STRING:
                        bundle.putString(key, in.B0());
                        break;
                    case NUMBER:
                        // The original number type is lost. A whole value in int range becomes an
                        // int, a larger whole value a long, and anything else a double. For
                        // example, 3.0 reads as int 3, 3000000000 as a long, and 1.5 as a double.
                        // Going through double also rounds 9007199254740993 to 9007199254740992.
                        double number = in.T();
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
                        // The key is kept, holding a null String.
                        in.x0();
                        bundle.putString(key, null);
                        break;
                    case BOOLEAN:
                        bundle.putBoolean(key, in.S());
                        break;
                    default:
                        // Any other token kind is skipped along with its whole value.
                        in.e1();
                        break;
                }
            }
            in.q();
            return bundle;
        }
    }
}
