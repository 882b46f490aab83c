package com.android.grafika.filters.model;

/** Which strip the filter list shows: face masks or picture filters. */
public enum FilterType {
    masks,
    filters
}
