/*
 * Null-tolerant equality and hashing: two nulls are equal, and null hashes to 0.
 */
package ru.ok.android.util;

public final class Objects2
{
	public static boolean nullSafeEquals(Object o1, Object o2)
	{
		return (o1 == null) ? (o2 == null) : ((o2 != null) && o1.equals(o2));
	}

	public static int nullSafeHashCode(Object o)
	{
		return (o == null) ? 0 : o.hashCode();
	}
}
