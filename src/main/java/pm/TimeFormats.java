package pm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The text form of the install and update times kept in the record table.
 */
public final class TimeFormats {
    public static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private TimeFormats() {
    }
}
