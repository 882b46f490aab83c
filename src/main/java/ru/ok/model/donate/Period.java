/*
 * Enum of three donation periods, each carrying its own name as its string value.
 */
package ru.ok.model.donate;

public enum Period {
    ALL_TIME("ALL_TIME"),
    DAY("DAY"),
    MONTH("MONTH");

    public final String value;

    Period(String value) {
        this.value = value;
    }
}
