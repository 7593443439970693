package mime;

/**
 * Base of all properties of a component. The property's text is held by its {@link ContentLine}.
 */
public abstract class BaseEntity implements MimeEntity
{
	protected ContentLine line;


	public BaseEntity(ContentLine line)
	{
		this.line = line;
	}


	@Override
	public String getName()
	{
		return line.getName();
	}


	/**
	 * Returns the content line as it is written.
	 */
	@Override
	public String toString()
	{
		return line.toString();
	}
}
