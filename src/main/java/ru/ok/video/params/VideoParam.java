package ru.ok.video.params;

import ru.ok.api.request.builder.ParamKey;

/**
 * Video request params
 *
 */
public enum VideoParam implements ParamKey {

	/** Fields of video information to get. See {@link ru.ok.a.p.video.VideoListField} */
	FIELDS("fields", true),

	/** Videos count to fetch. */
	COUNT("count", true),
	/** User id. */
	UID("uid", true),

	/** Video feed type. */
	VT("vt", true),

	/** Group id. */
	GID("gid", true),
	/** Search query. */
	QUERY("query", true),
	/** Video types. */
	TYPES("types", true),
	/** Initial position of the fetch. */
	ANCHOR("anchor", true),
	CATALOG("catalog", true),

	/** User locale. **/
	LOCALE("locale", true),

	/** Latitude and longitude. */
	LAT("lat", true),
	LNG("lng", true),

	/** Whether live broadcast should be recorded or not */
	RECORD("rec", true),

	/** Title of the live */
	TITLE("title", true),

	/** Block comments on live */
	BLOCK_COMMENTS("block_comments", true),
	FILTER_TAG("filter_tags", true),
	/**
	 * The key name is inverted relative to the constant: true disables donates.
	 */
	BLOCK_DONATES("donates_disabled", true)
	;

	private String name;
	private boolean signAdd;

	/**
	 * The name is the wire key sent to the API, e.g. RECORD goes out as "rec".
	 */
	VideoParam(String name, boolean signAdd) {
		this.name = name;
		this.signAdd = signAdd;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean getCanPost(){
		return false;
	}

}
