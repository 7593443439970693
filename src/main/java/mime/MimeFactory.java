package mime;

/**
 * {@link ComponentFactory} under another name.
 */
public final class MimeFactory extends ComponentFactory
{
}
