package ru.ok.android.util.function;

/**
 * Produces a value on demand; TransportSelector calls it until its cached controller is set.
 */
public interface Supplier<T>
{
	/** Gets a result. */
	T get();
}
