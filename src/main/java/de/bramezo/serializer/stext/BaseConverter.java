/*
 * Serializes a value on one line as reference Id, class descriptor and toString() text; subclasses
 * parse that text back in rebuild.
 */
package de.bramezo.serializer.stext;

abstract class BaseConverter extends AbstractConverter
{
    @Override
    public void serialize(Object obj, STextWriter writer) throws STextException
    {
        writer.objectStart();
        writer.writeReferenceId(obj);
        writer.writeClassName(obj);
        writer.write(obj.toString());
        writer.objectEnd();
    }
}
