/*
 * Connects GroupParser to the generic EntityListParser: entities are read from the "groups" array
 * and each one is converted by parseGroup. A group without a uid comes back as null.
 */
package ru.ok.a.n.parser.response;

import org.json.JSONObject;

import ru.ok.response.entity.EntityListParser;
import ru.ok.model.SimpleUser;
import ru.ok.a.n.parser.group.GroupParser;

public class GroupsResponseParser extends EntityListParser<SimpleUser> {

    @Override
    protected SimpleUser parseEntity(JSONObject json) {
        return parseGroup(json);
    }

    /**
     * Subclasses can override this to change how a single group is mapped.
     */
    protected SimpleUser parseGroup(JSONObject json) {
        return GroupParser.parseGroup(json);
    }

    @Override
    protected String getArrayName() {
        return "groups";
    }
}
