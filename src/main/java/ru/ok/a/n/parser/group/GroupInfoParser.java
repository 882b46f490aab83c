package ru.ok.a.n.parser.group;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.model.SimpleUser;

/**
 * Reads a group.getInfo result array into groups (GroupParser); entries without a uid are
 * skipped, and a null array gives an empty list.
 */
public final class GroupInfoParser {

    private GroupInfoParser() {
    }

    public static List<SimpleUser> parse(JSONArray array) {
        List<SimpleUser> groups = new ArrayList<>();
        if (array == null) {
            return groups;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            SimpleUser group = json == null ? null : GroupParser.parseGroup(json);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    public static List<SimpleUser> parseGroups(JSONArray array) {
        return parse(array);
    }

    /** Group admins' pages, read the same way as groups. */
    public static List<SimpleUser> parseUsers(JSONArray array) {
        return parse(array);
    }
}
