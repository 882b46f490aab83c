/*
 * Returns the text of a response body, passing null through; both methods have identical bodies.
 */
package ru.ok.response.text;

import androidx.annotation.Nullable;

import org.json.JSONException;

import ru.ok.json.JsonBody;

public final class TextExtractor {

    @Nullable
    public static String extractText(@Nullable JsonBody response) throws JSONException {
        // A null response gives null without calling getText; a non-null one may still throw
        // JSONException.
        return null != response ? response.getText() : null;
    }

    @Nullable
    public static String extractText2(@Nullable JsonBody response) throws JSONException {
        return null != response ? response.getText() : null;
    }

}
