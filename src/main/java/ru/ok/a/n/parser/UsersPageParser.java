/*
 * Reads one page of a paged user list: the has_more flag, the anchor for fetching the next page,
 * and the "users" array, which UserListParser converts. Missing keys give false, an empty anchor
 * and an empty list.
 */
package ru.ok.a.n.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.geo.PagedResult;
import ru.ok.response.JsonHolder;
import ru.ok.model.User;

public class UsersPageParser extends JsonHolder<PagedResult<List<User>>> {

    public UsersPageParser(JSONObject json) {
        super(json);
    }

    public PagedResult<List<User>> parse() throws ApiCauseException {
        boolean hasMore = json.optBoolean("has_more");
        String anchor = json.optString("anchor");
        ArrayList<User> users = UserListParser.parseUsers(json.optJSONArray("users"));
        return new PagedResult<>(users, hasMore, anchor);
    }
}
