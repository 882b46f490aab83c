package ru.ok.android.util.function;

/**
 * Takes a value and returns nothing; Optional.ifPresent hands its value to one.
 */
public interface Consumer<T>
{
	void accept(T t);
}
