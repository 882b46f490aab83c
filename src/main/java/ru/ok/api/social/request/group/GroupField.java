package ru.ok.api.social.request.group;

import ru.ok.api.util.fields.FieldSpec;

/**
 * Group fields group.getInfo can return; the names are the JSON keys GroupParser reads.
 */
public enum GroupField implements FieldSpec {
    UID("uid"),
    NAME("name"),
    AVATAR("picAvatar"),
    GROUP_MAIN_PHOTO("main_photo"),
    MEMBERS_COUNT("members_count"),
    COUNTRY("country"),
    CITY("city"),
    PRIVATE("private");

    private final String name;

    GroupField(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
