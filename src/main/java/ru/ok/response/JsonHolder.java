/*
 * Base for objects that wrap one JSONObject and turn it into a T when parse is called; parse may
 * fail with ApiCauseException.
 */
package ru.ok.response;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;

public abstract class JsonHolder<T> {

	protected final JSONObject json;

	public JsonHolder(@NonNull JSONObject json) {
		this.json = json;
	}

	public abstract T parse() throws ApiCauseException;

}
