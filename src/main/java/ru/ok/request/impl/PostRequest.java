/*
 * Batch request sent by POST with application-level auth; the constructor replaces the GET and
 * session defaults after the parent constructor has run.
 */
package ru.ok.request.impl;

import androidx.annotation.NonNull;

import ru.ok.api.AuthScope;
import ru.ok.api.request.params.transport.ApiTransport;

public class PostRequest extends ApiBatch {

	public PostRequest(@NonNull BatchRequests requests, @NonNull String suffix) {
		super(requests, suffix);
		httpMethod = ApiTransport.POST;
		authType = AuthScope.APPLICATION;
	}

}
