package mime;

import error.UnsupportedEntityException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mime.error.CalendarParseException;
import mime.qp.ComponentRegistry;
import mime.qp.Property;
import mime.qp.QuotedPrintableReader;

import org.dmfs.mimedir.icalendar.UnescapedTextEntity;

/**
 * Base of all components (VCALENDAR, VEVENT, VALARM ...): its properties and its child components, both in the order
 * they were read or added. {@link Component} and {@link mime.qp.CalendarComponent} are this class under the names the
 * components extend.
 * <p>
 * The flags are handed to the child components and to the decoder of quoted-printable values (see
 * {@link codec.QuotedPrintable#decode(String, int)}), and say:
 * <ul>
 * <li>{@link #KEEP_X_PROPERTIES}: keep X- properties that the component doesn't define, else drop them;</li>
 * <li>{@link #KEEP_UNKNOWN_PROPERTIES}: keep other properties that the component doesn't define, else drop them;</li>
 * <li>{@link #SKIP_UNKNOWN_COMPONENTS}: skip components that no class is registered for, else fail.</li>
 * </ul>
 * Properties kept this way are {@link UnescapedTextEntity}s and are written back unchanged. Minimum and maximum counts
 * of properties are not enforced.
 */
public abstract class MimeComponent
{
	public final static int KEEP_X_PROPERTIES = 4;
	public final static int KEEP_UNKNOWN_PROPERTIES = 16;
	public final static int SKIP_UNKNOWN_COMPONENTS = 64;

	protected final int flags;

	private final List<BaseEntity> entities = new ArrayList<BaseEntity>();

	private final List<MimeComponent> components = new ArrayList<MimeComponent>();


	/**
	 * Builds an empty component.
	 */
	public MimeComponent(Integer flags)
	{
		this.flags = flags == null ? 0 : flags;
	}


	/**
	 * Reads the component from the line after its BEGIN up to its END.
	 */
	public MimeComponent(QuotedPrintableReader reader, Integer flags) throws IOException, CalendarParseException
	{
		this(flags);
		String ownName = ComponentRegistry.getName(getClass());
		String text;
		while ((text = reader.readLogicalLine()) != null)
		{
			if (text.trim().length() == 0)
			{
				continue;
			}
			ContentLine line = new ContentLine(text, this.flags);
			if (!line.hasValue())
			{
				throw new CalendarParseException("line without a colon in " + ownName + ": \"" + text + "\"");
			}
			String name = line.getName();
			if ("END".equals(name))
			{
				String end = componentName(line);
				if (end.equals(ownName))
				{
					return;
				}
				throw new CalendarParseException("END:" + end + " doesn't match BEGIN:" + ownName);
			}
			else if ("BEGIN".equals(name))
			{
				MimeComponent child = readComponent(componentName(line), reader, this.flags);
				if (child != null)
				{
					components.add(child);
				}
			}
			else
			{
				addParsedEntity(line);
			}
		}
		throw new CalendarParseException("END:" + ownName + " is missing");
	}


	static String componentName(ContentLine line) throws CalendarParseException
	{
		try
		{
			return line.getValue().trim().toUpperCase(Locale.ENGLISH);
		}
		catch (Exception e)
		{
			throw new CalendarParseException("can't read " + line, e);
		}
	}


	/**
	 * Reads the component whose BEGIN line was just read. Returns <code>null</code> if it was skipped.
	 */
	static MimeComponent readComponent(String name, QuotedPrintableReader reader, int flags) throws IOException, CalendarParseException
	{
		Class<? extends MimeComponent> componentClass = ComponentRegistry.get(name);
		if (componentClass == null)
		{
			if ((flags & SKIP_UNKNOWN_COMPONENTS) == 0)
			{
				throw new CalendarParseException("unknown component " + name);
			}
			skip(name, reader);
			return null;
		}
		try
		{
			return componentClass.getConstructor(QuotedPrintableReader.class, Integer.class).newInstance(reader, flags);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof CalendarParseException)
			{
				throw (CalendarParseException) e.getCause();
			}
			if (e.getCause() instanceof IOException)
			{
				throw (IOException) e.getCause();
			}
			throw new CalendarParseException("can't read " + name, e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new CalendarParseException("can't read " + name, e);
		}
	}


	private static void skip(String name, QuotedPrintableReader reader) throws IOException, CalendarParseException
	{
		int depth = 1;
		String text;
		while ((text = reader.readLogicalLine()) != null)
		{
			ContentLine line = new ContentLine(text, 0);
			if (line.hasValue() && ("BEGIN".equals(line.getName()) || "END".equals(line.getName())) && name.equals(componentName(line)))
			{
				depth += "BEGIN".equals(line.getName()) ? 1 : -1;
				if (depth == 0)
				{
					return;
				}
			}
		}
		throw new CalendarParseException("END:" + name + " is missing");
	}


	private void addParsedEntity(ContentLine line) throws CalendarParseException
	{
		String name = line.getName();
		Class<? extends BaseEntity> entityClass;
		try
		{
			entityClass = getEntityClass(name);
		}
		catch (UnsupportedEntityException e)
		{
			if ((flags & (name.startsWith("X-") ? KEEP_X_PROPERTIES : KEEP_UNKNOWN_PROPERTIES)) == 0)
			{
				return;
			}
			entityClass = UnescapedTextEntity.class;
		}
		try
		{
			entities.add(entityClass.getConstructor(ContentLine.class).newInstance(line));
		}
		catch (InvocationTargetException e)
		{
			throw new CalendarParseException("can't read " + name, e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new CalendarParseException("can't read " + name, e);
		}
	}


	/**
	 * Returns the class of the property with the given name.
	 * 
	 * @throws UnsupportedEntityException
	 *             if the component doesn't define the property.
	 */
	protected abstract Class<? extends BaseEntity> getEntityClass(String name) throws UnsupportedEntityException;


	/**
	 * Appends the lines of the properties and then those of the child components. Subclasses put their BEGIN and END
	 * around them.
	 */
	public ArrayList<String> writeLines(ArrayList<String> lines)
	{
		for (BaseEntity entity : entities)
		{
			lines.add(entity.line.toString());
		}
		for (MimeComponent component : components)
		{
			component.writeLines(lines);
		}
		return lines;
	}


	/**
	 * Returns all properties.
	 */
	public List<BaseEntity> getProperties()
	{
		return new ArrayList<BaseEntity>(entities);
	}


	/**
	 * Returns the properties with the given name (a new list).
	 */
	public List<BaseEntity> findProperties(String name)
	{
		List<BaseEntity> result = new ArrayList<BaseEntity>();
		for (BaseEntity entity : entities)
		{
			if (entity.getName().equalsIgnoreCase(name))
			{
				result.add(entity);
			}
		}
		return result;
	}


	/**
	 * Same as {@link #findProperties(String)}.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getEntities(String name)
	{
		return (List<T>) findProperties(name);
	}


	/**
	 * Same as {@link #findProperties(String)}.
	 */
	public <T> List<T> getProperties(String name)
	{
		return getEntities(name);
	}


	/**
	 * Returns the first property with the given name or <code>null</code>.
	 */
	public BaseEntity findProperty(String name)
	{
		for (BaseEntity entity : entities)
		{
			if (entity.getName().equalsIgnoreCase(name))
			{
				return entity;
			}
		}
		return null;
	}


	/**
	 * Adds a property.
	 */
	public void addProperty(BaseEntity entity)
	{
		entities.add(entity);
	}


	/**
	 * Same as {@link #addProperty(BaseEntity)}.
	 */
	public void addEntity(BaseEntity entity)
	{
		addProperty(entity);
	}


	/**
	 * Replaces the properties of the same name by the given one, which takes the place of the first of them.
	 */
	public void replaceProperty(BaseEntity entity)
	{
		int index = entities.indexOf(findProperty(entity.getName()));
		removeProperties(entity.getName());
		entities.add(index < 0 ? entities.size() : index, entity);
	}


	/**
	 * Removes all properties with the given name.
	 */
	public void removeProperties(String name)
	{
		entities.removeAll(findProperties(name));
	}


	/**
	 * Removes a property.
	 */
	public void removeProperty(Property property)
	{
		entities.remove(property);
	}


	/**
	 * Adds a child component.
	 */
	public void addComponent(MimeComponent component)
	{
		components.add(component);
	}


	/**
	 * Removes a child component.
	 */
	public void removeComponent(MimeComponent component)
	{
		components.remove(component);
	}


	/**
	 * Returns the child components of the given class.
	 */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getComponents(Class<? extends MimeComponent> componentClass)
	{
		Set<T> result = new LinkedHashSet<T>();
		for (MimeComponent component : components)
		{
			if (componentClass.isInstance(component))
			{
				result.add((T) component);
			}
		}
		return result;
	}


	/**
	 * Same as {@link #getComponents(Class)}.
	 */
	public <T extends MimeComponent> Set<T> getEntries(Class<T> componentClass)
	{
		return getComponents(componentClass);
	}
}
