package mime.qp;

/**
 * A property (content line) of a component, as the components hand it out. {@link mime.MimeEntity} is the same type
 * under the name the core uses; every entity is a {@link mime.BaseEntity}.
 */
public interface Property
{
	/**
	 * Returns the name of the property, for instance "DTSTART".
	 */
	public String getName();
}
