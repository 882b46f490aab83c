/*
 * List parser for the "comments" array that resolves each comment's author through the user map
 * given at construction. parseEntity forwards each element to CommentListParser.parseComment with
 * that map.
 */
package ru.ok.comments.parser.collection;

import java.util.Map;

import org.json.JSONObject;

import ru.ok.comments.model.Comment;
import ru.ok.comments.parser.list.CommentListParser;
import ru.ok.model.User;
import ru.ok.response.entity.EntityListParser;

public class CommentsParser extends EntityListParser<Comment> {

    /**
     * Looked up by each comment's "author_ref" value; a ref with no entry leaves the comment's
     * author null.
     */
    private final Map<String, User> authorsByRef;

    public CommentsParser(Map<String, User> users) {
        this.authorsByRef = users;
    }

    protected Comment parseComment(JSONObject jsonComment) {
        return CommentListParser.parseComment(jsonComment, authorsByRef);
    }

    @Override
    protected String getArrayName() {
        // Key of the JSON array whose elements are handed to parseEntity.
        return "comments";
    }

    @Override
    protected Comment parseEntity(JSONObject json) {
        return parseComment(json);
    }
}
