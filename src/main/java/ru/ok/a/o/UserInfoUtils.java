package ru.ok.a.o;

import java.util.List;

import ru.ok.model.SimpleUser;
import ru.ok.model.User;

/**
 * Picks the owner out of the users/groups lists of a video answer: the first entry present.
 */
public final class UserInfoUtils {

    private UserInfoUtils() {
    }

    public static User findUser(List<User> users) {
        if (users != null) {
            for (User user : users) {
                if (user != null) return user;
            }
        }
        return null;
    }

    public static SimpleUser findGroup(List<SimpleUser> groups) {
        if (groups != null) {
            for (SimpleUser group : groups) {
                if (group != null) return group;
            }
        }
        return null;
    }
}
