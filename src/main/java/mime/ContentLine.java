package mime;

import codec.CodecException;
import codec.DecodingException;
import codec.QuotedPrintable;

import error.EntityException;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mime.error.DecodeException;

/**
 * One content line: <code>[group.]name *(;param=value):value</code>. A line that was read keeps its text and is split
 * on first use; it is written back unchanged until it is changed. A value with ENCODING=QUOTED-PRINTABLE is decoded
 * with {@link QuotedPrintable} and its CHARSET (UTF-8 if none).
 */
public class ContentLine
{
	/**
	 * The line as read, <code>null</code> for a line built in code.
	 */
	private final String raw;

	/**
	 * The decoding flags (see {@link QuotedPrintable#decode(String, int)}).
	 */
	private final int flags;

	private final String group;
	private final String name;

	/**
	 * Parameter values by upper case name, without surrounding quotes; <code>null</code> until the line is split.
	 */
	private Map<String, String> parameters;

	/**
	 * Index of the colon that starts the value in {@link #raw}, -1 if there is none.
	 */
	private int valueStart = -1;

	/**
	 * The value as it is written, still quoted-printable encoded if it was, or <code>null</code> once the value was
	 * set.
	 */
	private String encoded;

	/**
	 * The decoded value, <code>null</code> until parsed.
	 */
	private String value;

	private boolean modified = false;

	private BaseEntity entity;


	/**
	 * Builds an empty line.
	 */
	public ContentLine(String group, String name)
	{
		this.raw = null;
		this.flags = 0;
		this.group = group == null ? "" : group;
		this.name = name;
		this.parameters = new LinkedHashMap<String, String>();
		this.value = "";
		this.modified = true;
	}


	/**
	 * Takes a line that was read. Group and name are taken at once, parameters and value when first needed.
	 */
	public ContentLine(String line, int flags)
	{
		this.raw = line;
		this.flags = flags;
		int end = nameEnd(line);
		String fullName = line.substring(0, end).trim();
		int dot = fullName.indexOf('.');
		this.group = dot < 0 ? "" : fullName.substring(0, dot);
		this.name = fullName.substring(dot + 1).toUpperCase(Locale.ENGLISH);
	}


	private static int nameEnd(String line)
	{
		int end = 0;
		while (end < line.length() && line.charAt(end) != ';' && line.charAt(end) != ':')
		{
			end++;
		}
		return end;
	}


	/**
	 * Returns whether the line has a value: a line that was read needs a colon outside of quoted parameter values.
	 */
	public boolean hasValue()
	{
		split();
		return raw == null || valueStart >= 0;
	}


	/**
	 * Splits the parameters off a line that was read. This doesn't fail: a line without a value is found out by
	 * {@link #parse()}.
	 */
	private void split()
	{
		if (parameters != null)
		{
			return;
		}
		parameters = new LinkedHashMap<String, String>();
		int pos = nameEnd(raw);
		int length = raw.length();
		while (pos < length && raw.charAt(pos) == ';')
		{
			int start = ++pos;
			boolean quoted = false;
			while (pos < length && (quoted || raw.charAt(pos) != ';' && raw.charAt(pos) != ':'))
			{
				if (raw.charAt(pos) == '"')
				{
					quoted = !quoted;
				}
				pos++;
			}
			String parameter = raw.substring(start, pos);
			int equals = parameter.indexOf('=');
			if (equals < 0)
			{
				parameters.put(parameter.trim().toUpperCase(Locale.ENGLISH), null);
			}
			else
			{
				String parameterValue = parameter.substring(equals + 1);
				if (parameterValue.length() >= 2 && parameterValue.startsWith("\"") && parameterValue.endsWith("\"")
					&& parameterValue.indexOf('"', 1) == parameterValue.length() - 1)
				{
					parameterValue = parameterValue.substring(1, parameterValue.length() - 1);
				}
				parameters.put(parameter.substring(0, equals).trim().toUpperCase(Locale.ENGLISH), parameterValue);
			}
		}
		valueStart = pos < length ? pos : -1;
	}


	/**
	 * Splits the line and decodes its value. Calling it again does nothing.
	 * 
	 * @throws EntityException
	 *             if the line has no value.
	 * @throws CodecException
	 *             if the value can't be decoded.
	 */
	public void parse() throws EntityException, CodecException
	{
		split();
		if (value != null)
		{
			return;
		}
		if (valueStart < 0)
		{
			throw new EntityException("no value in \"" + raw + "\"");
		}
		encoded = raw.substring(valueStart + 1);
		if (matchesParameter("ENCODING", "QUOTED-PRINTABLE"))
		{
			String charset = getParameter("CHARSET");
			try
			{
				value = new String(QuotedPrintable.decode(encoded, flags), Charset.forName(charset == null ? "UTF-8" : charset));
			}
			catch (IllegalArgumentException e)
			{
				throw new DecodingException("unknown charset \"" + charset + "\"", e);
			}
		}
		else
		{
			value = encoded;
		}
	}


	public void setEntity(BaseEntity entity)
	{
		this.entity = entity;
	}


	public BaseEntity getEntity()
	{
		return entity;
	}


	public String getGroup()
	{
		return group;
	}


	public String getName()
	{
		return name;
	}


	/**
	 * Returns the value of a parameter without quotes, <code>null</code> if it is missing or has no value.
	 */
	public String getParameter(String name)
	{
		split();
		return parameters.get(name.toUpperCase(Locale.ENGLISH));
	}


	public boolean hasParameter(String name)
	{
		split();
		return parameters.containsKey(name.toUpperCase(Locale.ENGLISH));
	}


	/**
	 * Returns whether the parameter has the given value, ignoring case.
	 */
	public boolean matchesParameter(String name, String value)
	{
		String parameterValue = getParameter(name);
		return parameterValue != null && parameterValue.equalsIgnoreCase(value);
	}


	/**
	 * Sets a parameter.
	 * 
	 * @throws DecodeException
	 *             if the value contains a double quote, which a parameter value can't hold.
	 */
	public void setParameter(String name, String value) throws DecodeException
	{
		if (value != null && value.indexOf('"') >= 0)
		{
			throw new DecodeException("parameter " + name + " can't hold a double quote: " + value);
		}
		split();
		parameters.put(name.toUpperCase(Locale.ENGLISH), value);
		modified = true;
	}


	public void removeParameter(String name)
	{
		split();
		if (parameters.containsKey(name.toUpperCase(Locale.ENGLISH)))
		{
			parameters.remove(name.toUpperCase(Locale.ENGLISH));
			modified = true;
		}
	}


	/**
	 * Returns the decoded value.
	 */
	public String getValue() throws EntityException, CodecException
	{
		parse();
		return value;
	}


	/**
	 * Sets the value. It is written as it is given, so ENCODING and CHARSET are dropped.
	 */
	public void setValue(String value)
	{
		split();
		parameters.remove("ENCODING");
		parameters.remove("CHARSET");
		this.value = value;
		this.encoded = null;
		this.modified = true;
	}


	/**
	 * Returns the line as it is written (not folded).
	 */
	@Override
	public String toString()
	{
		if (!modified)
		{
			return raw;
		}
		StringBuilder result = new StringBuilder(64);
		if (group.length() > 0)
		{
			result.append(group).append('.');
		}
		result.append(name);
		for (Map.Entry<String, String> parameter : parameters.entrySet())
		{
			result.append(';').append(parameter.getKey());
			String parameterValue = parameter.getValue();
			if (parameterValue != null)
			{
				boolean quote = parameterValue.indexOf('"') < 0 && (parameterValue.indexOf(':') >= 0 || parameterValue.indexOf(';') >= 0
					|| parameterValue.indexOf(',') >= 0);
				result.append('=').append(quote ? "\"" + parameterValue + "\"" : parameterValue);
			}
		}
		result.append(':');
		if (encoded != null)
		{
			result.append(encoded);
		}
		else if (value != null)
		{
			result.append(value);
		}
		else if (valueStart >= 0)
		{
			result.append(raw.substring(valueStart + 1));
		}
		return result.toString();
	}
}
