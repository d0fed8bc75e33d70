/*
 * Writes an object record holding only a reference id and a class name. Rebuilding reads back the
 * reference id, the class and one line, and always returns null.
 */
package de.bramezo.serializer.stext;

class NullConverter implements Converter
{
    @Override
    public void setSerializer(STextSerializer serializer)
    {
    }

    @Override
    public void serialize(Object obj, STextWriter writer) throws STextException
    {
        writer.objectStart();
        writer.writeReferenceId(obj);
        writer.writeClassName(obj);
        writer.objectEnd();
    }

    @Override
    public Object rebuild(Object parent, STextReader reader) throws STextException
    {
        reader.readReferenceId();
        reader.readClass();
        reader.readLine();
        return null;
    }
}
