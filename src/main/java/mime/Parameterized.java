package mime;

/**
 * Something that has named parameters.
 */
public interface Parameterized
{
	public String getParameter(String name);
}
