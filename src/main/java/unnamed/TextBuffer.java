/*
 * A growable char buffer: length counts the chars in use, and ensureCapacity at least doubles the
 * array when more room is needed. Reads at or past length return char 0 instead of throwing.
 * setChar can write past length without changing length.
 */
package unnamed;

/**
 * A growable string of chars; all of Undercover's text goes through it.
 * A '%' in a text marks where substitute() puts its argument.
 */
public final class TextBuffer
{
    private char[] chars;
    private int length;

    public TextBuffer()
    {
        this(16, 0);
    }

    /**
     * The second argument is never read. A capacity of 0 works, since growth takes the larger of
     * the needed size and double the current size.
     */
    public TextBuffer(int capacity, int unused)
    {
        chars = new char[capacity];
    }

    public final int length()
    {
        return length;
    }

    public final char charAt(int index)
    {
        return index < length ? chars[index] : 0;
    }

    public final void setChar(int index, char c)
    {
        ensureCapacity(index + 1);
        chars[index] = c;
    }

    /**
     * Raising the length exposes whatever chars the array already holds past the old length.
     */
    public final void setLength(int newLength)
    {
        ensureCapacity(newLength);
        length = newLength;
    }

    public final void append(TextBuffer other)
    {
        int n = other.length;
        ensureCapacity(length + n);
        System.arraycopy(other.chars, 0, chars, length, n);
        length += n;
    }

    public final TextBuffer copy()
    {
        TextBuffer result = new TextBuffer(length, 0);
        result.append(this);
        return result;
    }

    /** A new buffer holding this text with each '%' replaced by the argument. */
    public final TextBuffer substitute(TextBuffer arg)
    {
        // The buffer is sized for one substitution, and extra '%' marks grow it. For example,
        // "a%b%" with "xy" gives "axybxy", which is 6 chars.
        TextBuffer result = new TextBuffer(length + arg.length, 0);
        for (int i = 0; i < length; i++)
        {
            if (chars[i] == '%')
            {
                result.append(arg);
            }
            else
            {
                // setChar only stores the char and grows the array, so the length is advanced
                // here.
                result.setChar(result.length, chars[i]);
                result.length++;
            }
        }
        return result;
    }

    public final TextBuffer substitute(String arg)
    {
        TextBuffer text = new TextBuffer(arg.length(), 0);
        AppEngine.appendText(text, arg);
        return substitute(text);
    }

    private void ensureCapacity(int capacity)
    {
        if (capacity > chars.length)
        {
            // For example, capacity 16 needing 17 grows to 32, while capacity 16 needing 40 grows
            // to 40.
            char[] grown = new char[Math.max(capacity, chars.length << 1)];
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }

    public final String toString()
    {
        return new String(chars, 0, length);
    }
}
