/*
 * Entry point that picks a Converter per class and drives writing to and rebuilding from the
 * line-based text format. serialize wraps the Writer in an STextWriter and hands the root to its
 * converter; rebuild peeks at the root's class name on the first line, then lets that class's
 * converter read the whole stream through an STextReader. Converters call back into getConverter
 * for nested values, so all of them share this one registry. The inner ArrayConverter writes a
 * length line followed by one nested value per element.
 */
package de.bramezo.serializer.stext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.HashMap;

public class STextSerializer
{
    /**
     * Keyed by exact class; getConverter walks superclasses and then interfaces to find a match.
     */
    private HashMap<Class<?>, Converter> converters = new HashMap<Class<?>, Converter>();
    private boolean useDefaultConverter;
    private NullConverter nullConverter = new NullConverter();
    
    public STextSerializer()
    {
        registerConverter(String.class, new StringConverter());
        registerConverter(int.class, new IntConverter());
        registerConverter(Integer.class, new IntConverter());
        registerConverter(Object.class, new DefaultConverter());
        registerConverter(Array.class, new ArrayConverter());
    }
    
    /**
     * Round trip demo: serializes a sample object, rebuilds it, serializes the copy and prints
     * whether both texts are equal.
     */
    public static void main(String[] args) throws IOException, STextException
    {
        long start = System.nanoTime();
        STextSerializer ser = new STextSerializer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ser.serialize(new SimpleTestClass(), new OutputStreamWriter(out));
        out.close();
        System.out.println(out.toString());
        String s1 = out.toString();
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        Object obj = ser.rebuild(new InputStreamReader(in));
        long end = System.nanoTime();
        System.out.println("" + (end - start));
        out = new ByteArrayOutputStream();
        ser.serialize(obj, new OutputStreamWriter(out));
        out.close();
        String s2 = out.toString();
        System.out.println(out.toString());
        System.out.println(s1.equals(s2));
    }
    
    /**
     * A later registration for the same class replaces the earlier one; the back reference lets
     * the converter look up converters for nested values.
     */
    public void registerConverter(Class<?> clazz, Converter conv)
    {
        converters.put(clazz, conv);
        conv.setSerializer(this);
    }
    
    public Object rebuild(Reader reader) throws STextException
    {
        Object object = null;
        // The mark/reset below needs a BufferedReader, and the same buffered stream is shared with
        // the STextReader.
        BufferedReader breader = new BufferedReader(reader);
        STextReader streader = new STextReader(breader);
        try
        {
            //peek at the first line to find the root class, then reset to the beginning
            breader.mark(256);
            String classname = breader.readLine();
            breader.reset();
            // The first line looks like "0:pkg.Name,0:", so the text between the first ':' and the
            // first ',' is the class name, e.g. "de.bramezo.serializer.stext.SimpleTestClass".
            int colonIndex = classname.indexOf(':');
            int commaIndex = classname.indexOf(',');
            classname = classname.substring(colonIndex+1, commaIndex);
            Class<?> type = Class.forName(classname);
            Converter conv = getConverter(type);
            // The stream was reset to its start, so the converter reads the root's reference Id
            // and descriptor itself; the root has no parent.
            object = conv.rebuild(null, streader);
        }
        catch (Exception e)
        {
            throw new STextException(e);
        }
        return object;
    }
    
    public void serialize(Object obj, Writer writer) throws STextException
    {
        // A new STextWriter per call means reference and class Ids restart at 0 for every
        // serialized root.
        STextWriter stwriter = new STextWriter(writer);
        Converter conv = getConverter(obj.getClass());
        conv.serialize(obj, stwriter);
        try
        {
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }
    
    /**
     * Lookup order is null, then arrays, then the class and its superclasses, then their
     * interfaces; e.g. Integer hits IntConverter directly, while SimpleTestClass climbs to Object
     * and gets DefaultConverter.
     */
    public Converter getConverter(Class clazz)
    {
        Converter ser = null;
        if(clazz == null) ser = nullConverter;
        // Every array type gets a fresh ArrayConverter here, before the registry is searched.
        if(ser == null && clazz.isArray())
        {
            ser = new ArrayConverter();
            ser.setSerializer(this);
        }
        Class<?> clz = clazz;
        while(ser == null && clz != null) 
        {
            ser = converters.get(clz);
            clz = clz.getSuperclass();
        }
        if(ser == null)
        {
            clz = clazz;
            while(ser == null && clz != null) 
            {
                Class<?>[] interfaces = clz.getInterfaces();
                for(Class<?> cl : interfaces)
                {
                    ser = converters.get(cl);
                    if(ser != null) break;
                }
                clz = clz.getSuperclass();
            }
        }
        // An unmatched type raises an unchecked RuntimeException rather than STextException.
        if(ser == null) throw new RuntimeException("No converter for class: " + clazz);
        return ser;
    }
    
    /**
     * Inner class so it can reach the enclosing serializer's getConverter for its elements.
     */
    class ArrayConverter extends AbstractConverter
    {
        @Override
        public void serialize(Object obj, STextWriter writer) throws STextException
        {
            writer.objectStart();
            writer.writeReferenceId(obj);
            writer.writeClassName(obj);
            // The length ends the descriptor line, and each element then follows as its own nested
            // value.
            writer.write("" + Array.getLength(obj));
            for(int i=0; i<Array.getLength(obj); i++)
            {
                if(Array.get(obj, i) != null)
                {
                    Object value = Array.get(obj, i);
                    Converter ser = getConverter(value.getClass());
                    ser.serialize(value, writer);
                }
                else
                {
                    // Null elements go through the null converter so that rebuild can still read
                    // one value per slot.
                    Converter ser = getSerializer().getConverter(null);
                    ser.serialize(null, writer);
                }
            }
            writer.objectEnd();
        }

        @Override
        public Object rebuild(Object parent, STextReader reader) throws STextException
        {
            reader.readReferenceId();
            Class<?> clazz = reader.readClass();
            String length = reader.readLine();
            if(clazz == null) return null;
            // The component type comes from the array class and the size from the length line,
            // e.g. "[Ljava.lang.String;,3:2" creates a String[2].
            Object array = Array.newInstance(clazz.getComponentType(), Integer.parseInt(length));
            for(int i=0; i<Array.getLength(array); i++)
            {
                // Each element's class is peeked without being consumed, so null elements select
                // the null converter.
                Converter ser = getConverter(reader.peekClass());
                Array.set(array, i, ser.rebuild(array, reader));
            }
            return array;
        }
    }
}
