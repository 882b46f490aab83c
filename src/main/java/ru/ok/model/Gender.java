/*
 * Two-value gender enum that User parcels through writeSerializable.
 */
package ru.ok.model;

public enum Gender {
    MALE,
    FEMALE
}
