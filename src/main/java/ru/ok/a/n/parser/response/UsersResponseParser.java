/*
 * Connects UserParser to the generic EntityListParser: entities are read from the "users" array
 * and each one is converted by parseUser.
 */
package ru.ok.a.n.parser.response;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.response.entity.EntityListParser;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.json2.DebugLog;

public class UsersResponseParser extends EntityListParser<User> {

    @Override
    protected User parseEntity(JSONObject json) {
        return parseUser(json);
    }

    protected User parseUser(JSONObject json) {
        try {
            return new UserParser(json).parse();
        } catch (ApiCauseException e) {
            DebugLog.errorFormat(e, "Can't parse user: %s", json);
            return null;
        }
    }

    @Override
    protected String getArrayName() {
        return "users";
    }
}
