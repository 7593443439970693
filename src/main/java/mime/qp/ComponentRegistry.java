package mime.qp;

import java.util.HashMap;
import java.util.Map;

import mime.MimeComponent;

/**
 * The component classes by component name (VCALENDAR, VEVENT ...). The parser and the factory find components here.
 */
public final class ComponentRegistry
{
	private final static Map<String, Class<? extends MimeComponent>> classes = new HashMap<String, Class<? extends MimeComponent>>();
	private final static Map<Class<? extends MimeComponent>, String> names = new HashMap<Class<? extends MimeComponent>, String>();


	private ComponentRegistry()
	{
	}


	public static synchronized void registerComponent(String name, Class<? extends MimeComponent> componentClass)
	{
		classes.put(name, componentClass);
		names.put(componentClass, name);
	}


	/**
	 * Same as {@link #registerComponent(String, Class)}.
	 */
	public static void addComponent(String name, Class<? extends MimeComponent> componentClass)
	{
		registerComponent(name, componentClass);
	}


	/**
	 * Returns the class registered for the name or <code>null</code>.
	 */
	public static synchronized Class<? extends MimeComponent> get(String name)
	{
		return classes.get(name);
	}


	/**
	 * Returns the name the class is registered under or <code>null</code>.
	 */
	public static synchronized String getName(Class<? extends MimeComponent> componentClass)
	{
		return names.get(componentClass);
	}
}
