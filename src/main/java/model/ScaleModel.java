/*
 * An immutable width and height; the mode it belongs to is the key it is stored under in
 * ThumbnailUtils.toScaleModelMap.
 */
package model;

/**
 * A thumbnail scale mode and the size a thumbnail in it fits.
 */
public class ScaleModel {

    private final int width;
    private final int height;

    public ScaleModel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
