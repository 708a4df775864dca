package canvas2d;

public enum TextAlign {
    LEFT, CENTER, RIGHT
}
