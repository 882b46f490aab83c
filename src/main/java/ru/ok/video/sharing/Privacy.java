/*
 * Enumerates four privacy levels: public, friends, selected users and link.
 */
package ru.ok.video.sharing;

public enum Privacy {
    PUBLIC,
    FRIENDS,
    SELECTED_USERS,
    LINK;
}
