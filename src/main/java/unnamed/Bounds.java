/*
 * Holds a rectangle as its four edges plus its width and height.
 */
package unnamed;

public final class Bounds {

    int left;
    int top;
    int right;
    int bottom;
    int width;
    int height;
}
