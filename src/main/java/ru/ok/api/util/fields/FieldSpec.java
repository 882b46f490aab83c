package ru.ok.api.util.fields;

/**
 * A field a request asks for. getName is the API name; a field with a prefix is asked for as
 * "prefix.name" (see FieldsBuilder) and read back from JSON under its name (getKey).
 */
public interface FieldSpec {

    String getName();

    default String getPrefix() {
        return null;
    }

    /** The entity a field belongs to, where its enum names one (not sent). */
    default String getNamespace() {
        return null;
    }

    /** The stored table of a field's entity, where its enum names one (not sent). */
    default String getTableName() {
        return null;
    }

    default String getKey() {
        return getName();
    }
}
