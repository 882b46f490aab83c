/*
 * Immutable width-height pair with value equality, ordered by smaller side and then larger side,
 * so the same size in portrait and landscape compares as equal while equals still tells 640x480
 * from 480x640.
 */
package ru.ok.media.utils;

public class Size2 implements Comparable {

    private final int width;
    private final int height;

    @Override
    public int compareTo(Object o) {
        // An argument that is not a Size2 throws ClassCastException.
        return compareSizes((Size2) o);
    }

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Size2 size = (Size2) o;

        if (width != size.width) return false;
        return height == size.height;
    }

    public Size2 rotateIfQuarterTurn(int cameraRotation) {
        // Adding 3600 keeps the remainder non-negative down to -3600, so -90 and 270 both swap
        // sides while 0 and 180 return this object.
        if ((cameraRotation + 3600) % 180 == 90) {
            return new Size2(height, width);
        }
        return this;
    }

    public int getMaxDimension() {
        return Math.max(width, height);
    }

    public int getMinDimension() {
        return Math.min(width, height);
    }

    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    public int compareSizes(Size2 other) {
        // 1280x720 against 720x1280 gives 0; against 960x720 the smaller sides tie at 720 and 1280
        // > 960 gives 1.
        int comparisonResult = compareValues(getMinDimension(), other.getMinDimension());

        if (comparisonResult == 0) {
            comparisonResult = compareValues(getMaxDimension(), other.getMaxDimension());
        }

        return comparisonResult;
    }

    private int compareValues(int a, int b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }
}
