/*
 * Request whose method name is fixed at construction; getMethod is final, so subclasses cannot
 * change it.
 */
package ru.ok.request;

import androidx.annotation.NonNull;

public abstract class NamedRequest extends BaseRequest {

	private final String methodName;

	public NamedRequest(@NonNull String name) {
		this.methodName = name;
	}

    @NonNull
	@Override
	public final String getMethod() {
		return methodName;
	}
}
