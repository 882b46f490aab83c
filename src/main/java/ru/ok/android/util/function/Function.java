/*
 * Single-method function that maps an argument of type T to a result of type R.
 */
package ru.ok.android.util.function;

public interface Function<T, R>
{
	R apply(T t);
}
