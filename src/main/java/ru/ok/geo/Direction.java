/*
 * Two directions, each holding its own name as a string returned by getValue.
 */
package ru.ok.geo;

public enum Direction {
    FORWARD("FORWARD"),
    BACKWARD("BACKWARD");

    private final String _value;

    Direction(String val) {
        _value = val;
    }

    public String getValue() {
        return _value;
    }
}
