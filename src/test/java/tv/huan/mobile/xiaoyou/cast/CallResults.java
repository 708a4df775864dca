package tv.huan.mobile.xiaoyou.cast;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the JS app keeps of resolved calls: a later call's JSON arguments may write ${field} for a
 * field (at any depth, in maps and arrays; the last one found) of the latest resolved result that has
 * one, e.g. a fileId or a path.
 */
final class CallResults {
    private static final Map<String, Object> fields = new HashMap<>();
    private static final Pattern FIELD = Pattern.compile("\\$\\{(\\w+)}");

    private CallResults() {
    }

    static String fill(String json) {
        Matcher m = FIELD.matcher(json);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            if (!fields.containsKey(m.group(1))) throw new IllegalArgumentException("no resolved call gave " + m.group(0));
            String quoted = JSONObject.quote(String.valueOf(fields.get(m.group(1))));
            m.appendReplacement(out, Matcher.quoteReplacement(quoted.substring(1, quoted.length() - 1)));
        }
        return m.appendTail(out).toString();
    }

    static void remember(Object value) {
        if (value instanceof HippyArray) ((HippyArray) value).getInternalArray().forEach(CallResults::remember);
        if (!(value instanceof HippyMap)) return;
        for (Map.Entry<String, Object> e : ((HippyMap) value).entrySet()) {
            fields.put(e.getKey(), e.getValue());
            remember(e.getValue());
        }
    }
}
