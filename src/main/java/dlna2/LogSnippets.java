package dlna2;

import fa.c0_2;
import fa.f0_2;
import fa.z_2;

import y9.Intrinsics;

public abstract class LogSnippets {


    // Joins lines with " | ", trims, and cuts the result to maxLength characters
    public static String summarize(String text, int maxLength) {
        Intrinsics.e(text, "<this>");
        // \r\n is replaced before \n; reversing the order would leave a carriage return in front
        // of each separator.
        String value = c0_2.Q0(z_2.D(z_2.D(text, "\r\n", " | ",false, 4, null), "\n", " | ",false, 4, null)).toString();
        if (value.length() <= maxLength) {
            return value;
        }
        // Over-length text gets a three-character suffix, so the output can be longer than
        // maxLength.
        return f0_2.X0(value, maxLength) + "...";
    }


    // Default-argument bridge: bit 1 defaults maxLength to 240
    public static String summarizeDefault(String text, int maxLength, int mask, Object marker) {
        if ((mask & 1) != 0) {
            maxLength = 240;
        }
        return summarize(text, maxLength);
    }

}
