/*
 * Immutable holder of a value that may be null, with null meaning empty. ofNullable returns one
 * shared EMPTY instance for null, but the public constructor can create further empty instances.
 * Those still compare equal, because equals and hashCode go only by the held value.
 */
package ru.ok.android.util;

import ru.ok.android.util.function.Consumer;

public final class Optional<T>
{
	private static final Optional<?> EMPTY = new Optional<Object>(null);

	private final T value;

	public Optional(T value)
	{
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<T> ofNullable(T value)
	{
		return (value == null) ? (Optional<T>) EMPTY : new Optional<T>(value);
	}

	public void ifPresent(Consumer<? super T> consumer)
	{
		// When the value is empty the consumer is never called.
		if (value != null) consumer.accept(value);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Optional && isEqualTo((Optional<?>) other);
	}

	public boolean isEqualTo(Optional<?> other)
	{
		return (other == this) || ((other != null) && Objects2.nullSafeEquals(value, other.value));
	}

	@Override
	public int hashCode()
	{
		return Objects2.nullSafeHashCode(value);
	}

	@Override
	public String toString()
	{
		return (value != null) ? String.format("Optional[%s]", value) : "Optional.empty";
	}
}
