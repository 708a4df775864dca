package dlna2;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class LogSnippets {


    // Joins lines with " | ", trims, and cuts the result to maxLength characters
    public static String summarize(String text, int maxLength) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        // \r\n is replaced before \n; reversing the order would leave a carriage return in front
        // of each separator.
        String value = StringsKt.trim((CharSequence) StringsKt.replace(StringsKt.replace(text, "\r\n", " | ", false), "\n", " | ", false)).toString();
        if (value.length() <= maxLength) {
            return value;
        }
        // Over-length text gets a three-character suffix, so the output can be longer than
        // maxLength.
        return StringsKt.take(value, maxLength) + "...";
    }


    // Default-argument bridge: bit 1 defaults maxLength to 240
    public static String summarizeDefault(String text, int maxLength, int mask, Object marker) {
        if ((mask & 1) != 0) {
            maxLength = 240;
        }
        return summarize(text, maxLength);
    }

}
