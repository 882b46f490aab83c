package ru.ok.media.utils;

public class FrameSize implements Comparable<FrameSize> {
    private final int width;
    private final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getLongSide() {
        return Math.max(width, height);
    }

    public int getShortSide() {
        return Math.min(width, height);
    }

    public int getWidth() {
        return width;
    }

    /**
     * Equal only for the same class with identical width and height. 720x1280 and 1280x720 differ
     * here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FrameSize frameSize = (FrameSize) o;

        if (width != frameSize.width) return false;
        return height == frameSize.height;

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

    /**
     * Swaps sides when rotation is 90 or 270 modulo 180. The +3600 keeps angles down to -3600
     * non-negative. Example: -90 becomes 3510 % 180 = 90.
     */
    public FrameSize rotate(int rotation) {
        if ((rotation + 3600) % 180 == 90) {
            return new FrameSize(height, width);
        } else {
            return this;
        }
    }

    /**
     * Попытка сделать разрешение с дружелюбной сортировкой:
     * счиаем, что больше то, у которого больше короткая сторона, а если короткие равны, то то, у которого длинная больше.
     * Заодно получается отсеять все перевёрнутые разрешения, так как перевёртыш будет эквивалентен со всех сторон.
     */
    @Override
    public int compareTo(FrameSize f) {
        // 720x1280 and 1280x720 compare as 0 while equals() is false. A TreeSet keeps only one of
        // them.
        int s1 = compareInt(getShortSide(), f.getShortSide());

        return s1 == 0
                ? compareInt(getLongSide(), f.getLongSide())
                : s1;
    }

    private int compareInt(int a, int b) {
        return a < b
                ? -1
                : a == b ? 0 : 1;
    }
}
