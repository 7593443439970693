package mime;

import mime.qp.Property;

/**
 * A property of a component: the same type as {@link Property}, under the name the core uses.
 */
public interface MimeEntity extends Property
{
}
