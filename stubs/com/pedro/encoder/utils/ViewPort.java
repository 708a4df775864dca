// Stand-in for RootEncoder (com.pedro, not served by any registry): a rectangle of the output to draw into.
package com.pedro.encoder.utils;

public class ViewPort {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ViewPort(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
