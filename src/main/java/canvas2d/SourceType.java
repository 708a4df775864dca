package canvas2d;

public enum SourceType {
    PRESET, CUSTOM
}
