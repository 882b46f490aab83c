package ru.ok.api.util.fields;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Joins fields into the comma-separated "fields" param in the order added, each once:
 * "prefix.name" for a field with a prefix, else its name.
 */
public final class FieldsBuilder {

    private final Set<String> fields = new LinkedHashSet<>();

    public FieldsBuilder add(FieldSpec field) {
        String prefix = field.getPrefix();
        fields.add(TextUtils.isEmpty(prefix) ? field.getName() : prefix + "." + field.getName());
        return this;
    }

    public FieldsBuilder add(FieldSpec... fields) {
        if (fields != null) {
            for (FieldSpec field : fields) {
                add(field);
            }
        }
        return this;
    }

    public FieldsBuilder addFields(FieldSpec... fields) {
        return add(fields);
    }

    public FieldsBuilder clear() {
        fields.clear();
        return this;
    }

    public String build() {
        return TextUtils.join(",", fields);
    }

    @Override
    public String toString() {
        return build();
    }
}
