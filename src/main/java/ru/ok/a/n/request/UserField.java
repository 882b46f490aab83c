/*
 * Profile fields that can be requested, each mapped to its API field name in the "user" namespace.
 * UserInfoRequest joins the names of the chosen constants into its fields parameter.
 */
package ru.ok.a.n.request;

import ru.ok.api.util.fields.FieldSpec;

public enum UserField implements FieldSpec {
    UID("uid"),
    FIRST_NAME("first_name"),
    LAST_NAME("last_name"),
    NAME("name"),
    GENDER("gender"),
    BIRTHDAY("birthday"),
    AGE("age"),
    SHOW_LOCK("show_lock"),
    /**
     * The wire name of this constant is the constant's own upper-case spelling.
     */
    INTERNAL_PIC_ALLOW_EMPTY("INTERNAL_PIC_ALLOW_EMPTY"),
    ONLINE("online"),
    PIC_50x50("pic50x50"),
    PIC_190x190("pic190x190"),
    PHOTO_ID("photo_id"),
    pic640x480("pic640x480"),
    BIG_PIC("pic_full"),
    PIC_2("pic_2"),
    LOCATION("location"),
    URL_PROFILE("url_profile");

    private String name;

    UserField(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getNamespace() {
        return "user";
    }
}
