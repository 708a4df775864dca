/*
 * Holds a list of URL strings together with two nullable strings, label and tag, in final fields
 * exposed through getters.
 */
package rtc.capture;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * 推流地址列表及两项附带字符串。
 */
public final class UrlBundle {
    public final List<String> urls;
    public final String label;
    public final String tag;

    /**
     * Only urls is null-checked; the list reference is stored as passed, so changes made through
     * it stay visible via getUrls.
     */
    public UrlBundle(List<String> urls, String label, String tag) {
        Intrinsics.checkNotNullParameter(urls, "urls");
        this.urls = urls;
        this.label = label;
        this.tag = tag;
    }

    public final String getTag() {
        return this.tag;
    }

    public final List<String> getUrls() {
        return this.urls;
    }

    public final String getLabel() {
        return this.label;
    }
}
