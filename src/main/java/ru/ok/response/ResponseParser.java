/*
 * Contract for turning a whole API response body into a T; it may throw JSONException.
 */
package ru.ok.response;

import androidx.annotation.NonNull;

import org.json.JSONException;

import ru.ok.json.JsonBody;

public abstract class ResponseParser<T> {

	public abstract T parse(@NonNull JsonBody response) throws JSONException;

}
