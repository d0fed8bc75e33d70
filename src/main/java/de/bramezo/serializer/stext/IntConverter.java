/*
 * Rebuilds Integer values written by BaseConverter, parsing the decimal text after the descriptor,
 * e.g. "3:java.lang.Integer,1:42" gives 42.
 */
package de.bramezo.serializer.stext;

public class IntConverter extends BaseConverter
{
    @Override
    public Object rebuild(Object parent, STextReader reader) throws STextException
    {
        reader.readReferenceId();
        Class<?> clazz = reader.readClass();
        String data = reader.readLine();
        // A bare ":" descriptor marks null; the line is still consumed first.
        if(clazz == null) return null;
        return new Integer(data);
    }
}
