package canvas2d;

public enum FitMode {
    COVER, STRETCH
}
