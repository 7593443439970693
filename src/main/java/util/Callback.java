package util;

/**
 * Called with a value.
 */
public interface Callback<T>
{
	public void call(T value);
}
