/*
 * Abstract handle that subclasses fill in with an id, a z-index and a visibility flag; the class
 * itself holds no state.
 */
package canvas2d;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * フォントの family・weight・italic を表すハンドル。
 */
public abstract class Canvas2DFontFace {

  public Canvas2DFontFace(DefaultConstructorMarker marker) {
    this();
  }

  public Canvas2DFontFace() {
  }

  public abstract String getId();

  public abstract int getZIndex();

  public abstract boolean isVisible();
}
