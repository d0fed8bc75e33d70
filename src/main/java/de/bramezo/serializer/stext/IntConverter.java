package de.bramezo.serializer.stext;

public class IntConverter extends BaseConverter
{
    @Override
    public Object rebuild(Object parent, STextReader reader) throws STextException
    {
        reader.readReferenceId();
        reader.readClass();
        String data = reader.readLine();
        return new Integer(data);
    }
}
