package org.dmfs.mimedir.icalendar;

import codec.CodecException;

import error.EntityException;

import mime.ContentLine;

/**
 * This entity handles text.
 */
public class TextEntity extends VCalendarEntity
{

    public TextEntity(ContentLine line)
    {
        super(line);
        try
        {
            this.line.parse();
        }
        catch (EntityException e)
        {
            e.printStackTrace();
        }
        catch (CodecException e)
        {
            e.printStackTrace();
        }
    }

    public TextEntity(String group, String name, String text)
    {
        super(new ContentLine(group, name));
        setText(text);
    }

    /**
     * Returns the unescaped value.
     */
    public String getUnescapedText() throws EntityException, CodecException
    {
        // "\n", "\N" and "\r\n" are line breaks, any other escaped character stands for itself.
        // For example, "a\,b" becomes "a,b" and "a\\b" becomes "a\b".
        String text = line.getValue();
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length())
            {
                c = text.charAt(++i);
                if (c == 'r' && text.startsWith("\\n", i + 1))
                {
                    i += 2;
                    c = '\n';
                }
                else if (c == 'n' || c == 'N')
                {
                    c = '\n';
                }
            }
            result.append(c);
        }
        return result.toString();
    }


    /**
     * Same as {@link #getUnescapedText()}.
     */
    public String getText() throws EntityException, CodecException
    {
        return getUnescapedText();
    }


    /**
     * Sets the unescaped text value.
     */
    public void setText(String text)
    {
        // Line breaks are written as the two characters "\n", and a lone CR is dropped.
        line.setValue(escape(text).replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", ""));
    }


    /**
     * Puts a backslash before each backslash, semicolon and comma. Null gives "".
     */
    static String escape(String text)
    {
        return text == null ? "" : text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,");
    }
}
