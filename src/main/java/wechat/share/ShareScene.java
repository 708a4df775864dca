package wechat.share;

/**
 * The WeChat scene an image is shared to, with the value the JS side names it by.
 */
public enum ShareScene {
    SESSION("session"),
    TIMELINE("timeline");

    private final String value;

    ShareScene(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
