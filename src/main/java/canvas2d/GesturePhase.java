package canvas2d;

/**
 * Stage of a gesture on an image node, as reported to JS.
 */
public enum GesturePhase {
    BEGIN, CHANGE, END, CANCEL
}
