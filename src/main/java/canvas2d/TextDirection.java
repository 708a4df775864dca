package canvas2d;

public enum TextDirection {
    HORIZONTAL, VERTICAL
}
