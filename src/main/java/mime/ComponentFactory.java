package mime;

import java.lang.reflect.InvocationTargetException;

import mime.qp.ComponentRegistry;

/**
 * Creates empty components by name.
 */
public class ComponentFactory
{

	/**
	 * Returns a new empty component of the class registered for the name.
	 * 
	 * @throws InstantiationException
	 *             if no class is registered for the name or the component can't be built.
	 */
	public static MimeComponent create(String name, int flags) throws InstantiationException, IllegalAccessException
	{
		Class<? extends MimeComponent> componentClass = ComponentRegistry.get(name);
		if (componentClass == null)
		{
			throw new InstantiationException("unknown component " + name);
		}
		try
		{
			return componentClass.getConstructor(Integer.class).newInstance(flags);
		}
		catch (NoSuchMethodException e)
		{
			throw (InstantiationException) new InstantiationException("can't build " + name).initCause(e);
		}
		catch (InvocationTargetException e)
		{
			throw (InstantiationException) new InstantiationException("can't build " + name).initCause(e.getCause());
		}
	}
}
