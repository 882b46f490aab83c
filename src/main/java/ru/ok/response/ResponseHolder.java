/*
 * Base that holds one API response body for subclasses to read through the protected field.
 */
package ru.ok.response;

import androidx.annotation.NonNull;

import ru.ok.json.JsonBody;

public abstract class ResponseHolder<T> {

	protected final JsonBody response;

	public ResponseHolder(@NonNull JsonBody response) {
		this.response = response;
	}
}
