package canvas2d;

public enum RenderMode {
    PREVIEW, EXPORT
}
