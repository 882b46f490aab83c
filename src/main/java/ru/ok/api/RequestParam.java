/*
 * Holds one named request parameter whose content is either a string value or a writer that
 * streams it. canPost is fixed at construction, while value and writer can change so that request
 * preparation can overwrite values in place.
 */
package ru.ok.api;

import java.io.DataOutputStream;
import java.io.IOException;

import ru.ok.api.request.builder.RequestException;

public class RequestParam {
    public final boolean canPost;
    public final String name;
    public String value;
    /**
     * The three-argument constructor leaves this null; once it is set, addParam accepts the param
     * even without a value.
     */
    public ValueWriter valueWriter;

    public RequestParam(String name, String value, boolean canPost) {
        this.name = name;
        this.value = value;
        this.canPost = canPost;
    }

    public RequestParam(boolean canPost, String name, String value, ValueWriter valueWriter) {
        this.canPost = canPost;
        this.name = name;
        this.value = value;
        this.valueWriter = valueWriter;
    }


    public boolean isCanPost() {
        return canPost;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "UriParam{" +
                "canPost=" + canPost +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", valueWriter=" + valueWriter +
                '}';
    }

    /**
     * Streams a param's content to a DataOutputStream when it is not held as a string.
     */
    public interface ValueWriter
    {
        void write(DataOutputStream stream) throws RequestException, IOException;
    }
}
