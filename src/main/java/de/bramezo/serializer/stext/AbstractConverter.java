package de.bramezo.serializer.stext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for converters that need the serializer, so they can look up the converters for the values
 * nested inside the object they write.
 */
public abstract class AbstractConverter implements Converter
{
    private STextSerializer serializer;
    
    @Override
    public void setSerializer(STextSerializer serializer)
    {
        this.serializer = serializer;
    }
    
    public STextSerializer getSerializer()
    {
        return serializer;
    }

    /**
     * Collect the declared fields of the class and all its superclasses.
     * @param clazz the class to get all fields for
     * @return the fields, the class's own first
     */
    protected List<Field> getAllFields(Class<?> clazz)
    {
        List<Field> list = new ArrayList<Field>();
        // The loop ends when getSuperclass returns null, after Object. The class's own fields come
        // first, and rebuilding by position depends on this order.
        while(clazz != null)
        {
            for(Field field : clazz.getDeclaredFields())
            {
                list.add(field);
            }
            clazz = clazz.getSuperclass();
        }
        return list;
    }

    /**
     * Serialize the value of the field with the converter for the value's class.
     * The field name is not written; fields are rebuilt by position.
     * @throws STextException 
     */
    protected void serializeField(Object obj, Field field, STextWriter writer) throws STextException
    {
        // Non-public fields must be made accessible before get can read them.
        if(!field.isAccessible()) field.setAccessible(true);
        Object value = null;
        try
        {
            value = field.get(obj);
        }
        catch (IllegalAccessException e)
        {
            throw new STextException("Error while serializing field: " + field, e);
        }
        Class<?> type = null;
        // A null value has no class, so null is passed as the type. Otherwise the converter
        // follows the runtime class, not the declared field type.
        if(value != null) type = value.getClass();
        getSerializer().getConverter(type).serialize(value, writer);
    }
}
