/*
 * Reflective converter for arbitrary objects: writes an object's reference Id and class
 * descriptor, then each field as a nested value, and rebuilds by reading the values back in the
 * same order. An object already written is emitted as its Ids alone, so shared and cyclic
 * references become back-references instead of endless recursion. Fields named this$0 are neither
 * written nor read.
 */
package de.bramezo.serializer.stext;

import java.lang.reflect.Field;
import java.util.List;

public class DefaultConverter extends AbstractConverter
{
    @Override
    public void serialize(Object obj, STextWriter writer) throws STextException
    {
        writer.objectStart();
        String refId = writer.writeReferenceId(obj);
        writer.writeClassName(obj);
        // Fields follow only on an object's first appearance; a repeat writes just the Ids, e.g. a
        // field pointing back at the root TestClass yields "0:0:".
        if(refId == null)
        {
            List<Field> fields = getAllFields(obj.getClass());
            for(int i=0; i<fields.size(); i++)
            {
                Field field = fields.get(i);
                if(field.getName().equals("this$0"))
                {
                    field.setAccessible(true);
                    try
                    {
                        field.get(obj);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    serializeField(obj, field, writer);
                }
            }
        }
        writer.objectEnd();
    }
    
    @Override
    public Object rebuild(Object parent, STextReader reader) throws STextException
    {
        String refId = reader.readReferenceId();
        Class clazz = reader.readClass();
        // Consumes the rest of the descriptor line, which is empty for objects written by this
        // converter.
        reader.readLine();
        if(clazz == null) return null;
        // An instance already rebuilt under this Id is returned without reading fields, matching
        // the writer's back-reference form.
        Object object = reader.getReference(refId);
        if(object != null) return object;
        // getInstance registers the new instance under refId before its fields are read, so a
        // nested field pointing back to it resolves to this same object.
        object = reader.getInstance(parent, refId, clazz);
        // Fields are read in getAllFields order, which has to match the order serialize wrote them
        // in.
        List<Field> fields = getAllFields(clazz);
        for(int i=0; i<fields.size(); i++)
        {
            Field field = fields.get(i);
            if(field.getName().equals("this$0")) continue;
            if(!field.isAccessible()) field.setAccessible(true);
            // peekClass reads the next value's class without consuming it, so the chosen converter
            // still sees the complete value.
            Converter conv = getSerializer().getConverter(reader.peekClass());
            Object value = conv.rebuild(object, reader);
            try
            {
                field.set(object, value);
            }
            catch (Exception ex)
            {
                throw new STextException("Error while rebuilding serialized object: " + field, ex);
            }
        }
        return object;
    }
}
