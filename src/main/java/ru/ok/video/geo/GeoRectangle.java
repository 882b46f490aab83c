/*
 * Models a latitude and longitude box given by its south-west and north-east corners. contains
 * tests whether a point lies inside the box. equals and hashCode compare the four corner values,
 * so two rectangles with the same corners count as equal and can serve as hash keys.
 */
package ru.ok.video.geo;

public final class GeoRectangle {
    public final float southWestLatitude;
    public final float southWestLongitude;

    public final float northEastLatitude;
    public final float northEastLongitude;

    public GeoRectangle(float southWestLatitude, float southWestLongitude, float northEastLatitude, float northEastLongitude) {
        this.southWestLatitude = southWestLatitude;
        this.southWestLongitude = southWestLongitude;
        this.northEastLatitude = northEastLatitude;
        this.northEastLongitude = northEastLongitude;
    }

    /**
     * All four bounds are inclusive. For the box from (10, 20) to (30, 40), the point (30, 20) on
     * its edge is inside, while (30.5, 20) is outside.
     */
    public boolean contains(float latitude, float longitude) {
        return this.southWestLatitude <= latitude && latitude <= this.northEastLatitude
            && this.southWestLongitude <= longitude && longitude <= this.northEastLongitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoRectangle that = (GeoRectangle) o;

        // Float.compare, unlike ==, treats NaN as equal to itself and tells 0.0f apart from -0.0f,
        // so equality works on the stored values rather than on numeric comparison.
        return Float.compare(that.southWestLatitude, southWestLatitude) == 0
            && Float.compare(that.southWestLongitude, southWestLongitude) == 0
            && Float.compare(that.northEastLatitude, northEastLatitude) == 0
            && Float.compare(that.northEastLongitude, northEastLongitude) == 0;

    }

    @Override
    public int hashCode() {
        // A zero coordinate adds 0; any other value adds its floatToIntBits pattern, and each step
        // multiplies by 31. Four zero corners hash to 0. Equal rectangles by equals always produce
        // the same hash.
        int result = (southWestLatitude != +0.0f ? Float.floatToIntBits(southWestLatitude) : 0);
        result = 31 * result + (southWestLongitude != +0.0f ? Float.floatToIntBits(southWestLongitude) : 0);
        result = 31 * result + (northEastLatitude != +0.0f ? Float.floatToIntBits(northEastLatitude) : 0);
        result = 31 * result + (northEastLongitude != +0.0f ? Float.floatToIntBits(northEastLongitude) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GeoRectangle{" +
            "southWestLatitude=" + southWestLatitude +
            ", southWestLongitude=" + southWestLongitude +
            ", northEastLatitude=" + northEastLatitude +
            ", northEastLongitude=" + northEastLongitude +
            '}';
    }
}
