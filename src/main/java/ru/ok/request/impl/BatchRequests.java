/*
 * Collects requests, each flagged with whether its errors should be included, and serializes them
 * into one bracketed, comma-separated list. build runs each request through a single shared
 * BatchSerializer in insertion order and joins the results.
 */
package ru.ok.request.impl;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.params.batch.BatchSerializer;

public final class BatchRequests {

	private final List<Pair<BaseRequest, Boolean>> requests = new ArrayList<>();

	@NonNull
	public BatchRequests add(@NonNull BaseRequest request) {
		return add(request, false);
	}

	@NonNull
	public BatchRequests add(@NonNull BaseRequest request, boolean includeErrors) {
		requests.add(new Pair<>(request, includeErrors));
		return this;
	}

	@NonNull
	public CharSequence build() throws RequestException {
		BatchSerializer serializer = new BatchSerializer();

		int reqCount = 0;
		CharSequence subreq;
		StringBuilder requestsBuilder = new StringBuilder();

		requestsBuilder.append("[");
		for (Pair<BaseRequest, Boolean> request: requests) {
			// reqCount is incremented on every pass, so a comma precedes each element but the
			// first: three requests give [a,b,c], and an empty batch gives [].
			if (reqCount++ > 0) {
				requestsBuilder.append(",");
			}
			subreq = serializer.serialize(request.first, request.second);
			requestsBuilder.append(subreq);
		}
		requestsBuilder.append("]");
		// Returns the StringBuilder itself as the CharSequence, not a String copy.
		return requestsBuilder;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("BatchRequests{");
		sb.append("_requests=");
		for (int i = 0; i < requests.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			BaseRequest request = requests.get(i).first;
			String s = request.toString();
			sb.append(s);
		}
		sb.append('}');
		return sb.toString();
	}
}
