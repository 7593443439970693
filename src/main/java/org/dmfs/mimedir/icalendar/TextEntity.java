package org.dmfs.mimedir.icalendar;

import codec.CodecException;
import codec.Strings;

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
        // Newline escapes must be replaced before backslashes are stripped, or "\n" would turn
        // into a plain "n". For example, "a\,b" becomes "a,b".
        String text = line.getValue();
        text = text.replace("\\r\\n", "\n");
        text = text.replace("\\n", "\n");
        text = text.replace("\\N", "\n");
        return Strings.remove(text, "\\");
    }


    /**
     * Sets the unescaped text value.
     */
    public void setText(String text)
    {
        // Line breaks are written as the two characters "\n", and a lone CR is dropped.
        line.setValue(Strings.replaceSeparators(text, '\\', new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", ""));
    }
}
