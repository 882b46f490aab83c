/*
 * Stores byte arrays as Base64 strings in a private SharedPreferences file named prefsName, one
 * entry per key. save writes with apply, which does not wait for the disk write. load returns null
 * when the key is absent, and otherwise the decoded bytes.
 */
package ru.ok.android.storage;

import android.content.Context;

import one.transport.core.Storage;

/**
 * Implementation of byte storage using SharedPreferences
 */
public class PrefsByteStorage implements Storage
{
	final String prefsName;
	final Context context;

	PrefsByteStorage(String prefsName, Context context)
	{
		this.prefsName = prefsName;
		this.context = context;
	}

	@Override
	public void save(String key, byte [] data)
	{
		String encoded = org.bouncycastle.util.encoders.Base64.toBase64String(data);
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
				.edit().putString(key, encoded).apply();
	}

	@Override
	public byte [] load(String key)
	{
		String encoded = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
				.getString(key, null);
		if (null == encoded)
			return null;

		return org.bouncycastle.util.encoders.Base64.decode(encoded);
	}
}
