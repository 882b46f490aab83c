/*
 * Carries only a supplier value, written as the SUPPLIER parameter; ParamsRequest.setSupplier
 * nests it inside another request under a named key.
 */
package ru.ok.request.impl;

import androidx.annotation.NonNull;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class SupplierRequest extends BaseRequest {

	public final String supplier;

	public SupplierRequest(@NonNull String supplier) {
		this.supplier = supplier;
	}

	@NonNull
	@Override
	public String getMethod() {
		// It has no method name of its own, so asking for one throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void fillParams(@NonNull RequestBuilder<?> builder) {
		builder.putString(ApiParam.SUPPLIER, supplier);
	}
}
