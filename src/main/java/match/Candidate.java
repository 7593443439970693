/*
 * Per-scan value holder that its TagMatcher fills in as items arrive.
 */
package match;

public abstract class Candidate<T>
{
	public abstract TagMatcher<T> getMatcher();

	public abstract T getValue();

	public abstract void setValue(T value);

	public abstract String toString();
}
