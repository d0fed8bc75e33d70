package de.bramezo.serializer.stext;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the text written by STextWriter. Reference and class Ids read here hold for the whole
 * stream, so one reader instance must read one stream from start to end.
 */
public class STextReader
{
    private BufferedReader reader;
    private Map<String, Object> references = new HashMap<String, Object>();
    private Map<String, Class<?>> classnameMap = new HashMap<String, Class<?>>();
    
    public STextReader(BufferedReader reader)
    {
        this.reader = reader;
    }

    /**
     * Read serialized reference Id. All characters up to the next ':' are
     * read and returned trimmed.
     * @throws STextException 
     * 
     */
    public String readReferenceId() throws STextException
    {
        StringBuilder refId = new StringBuilder();
        try
        {
            int c = reader.read();
            while(c != ':')
            {
                if(c == -1) throw new STextException("Unexpected end of input");
                refId.append((char)c);
                c = reader.read();
            }
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
        // Trimming drops the indentation spaces written before nested objects in human readable
        // mode.
        return refId.toString().trim();
    }

    /**
     * Read serialized field name, which is the rest of the current line.
     * @return the field name
     * @throws STextException 
     */
    public String readFieldName() throws STextException
    {
        String field = null;
        try
        {
            field = reader.readLine();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
        return field;
    }

    /**
     * Search the instance already rebuilt under the reference.
     * @param refId the value reference
     * @return the instance, or null if none was rebuilt yet
     */
    protected Object getReference(String refId)
    {
        return references.get(refId);
    }

    /**
     * Search reference or create a new instance. If the serialized
     * object already exist the previous instance will be returned. An instantiated instance
     * will stored so the same serialized object in future will lead to the same instance.
     * 
     * @param refId the value reference
     * @param clazz the value class
     * @return the instance either already exist or newly constructed
     * @throws STextException 
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Object getInstance(Object parent, String refId, Class<?> clazz) throws STextException
    {
        Object object = references.get(refId);
        if(object != null) return object;
        Constructor<?> construct = null;
        Class<?>[] constructorParams = null;
        try
        {
            // A null parameter array asks for the no-argument constructor.
            construct = clazz.getDeclaredConstructor(constructorParams);
        }
        catch (Exception ex)
        {
            // A non-static member class has no no-argument constructor; its declared constructor
            // takes the enclosing instance as first parameter.
            if(clazz.getDeclaringClass() != null)
            {
                constructorParams = new Class[1];
                constructorParams[0] = clazz.getDeclaringClass();
            }
            try
            {
                construct = clazz.getDeclaredConstructor(constructorParams);
            }
            catch (Exception exc)
            {
                Constructor<?>[] con = clazz.getDeclaredConstructors();
                // Last resort: the first declared constructor, whatever its parameters.
                construct = con[0];
            }
        }
        if(!construct.isAccessible()) construct.setAccessible(true);
        // Every argument is passed as null, so a constructor with primitive parameters fails here
        // and is reported as STextException.
        Object[] params = new Object[construct.getParameterTypes().length];
        try
        {
            object = construct.newInstance(params);
        }
        catch (Exception ex)
        {
            throw new STextException("Unable to create instance: " + construct, ex);
        }
        // Registered only after construction succeeds; rebuild relies on this to resolve cycles
        // before fields are filled.
        references.put(refId, object);
        return object;
    }
    
    public static Field getDeclaredField(Class clazz, String name)  throws SecurityException, NoSuchFieldException
    {
        Field field = null;
        while(clazz != null && field == null)
        {
            try
            {
                field = clazz.getDeclaredField(name);
                
            }
            catch (Exception e)
            {
            }
            // The search continues in superclasses; if no class declares the name, null is
            // returned instead of an exception.
            clazz = clazz.getSuperclass();
        }
        return field;
    }

    /**
     * Read serialized class name. The class descriptor is terminated by ':', e.g.
     * java.lang.XXX,1: 
     * The number after the comma is the classname Id. It is remembered so a later
     * descriptor consisting only of the Id (e.g. 1:) resolves to the same class.
     * @throws STextException 
     */
    public Class<?> readClass() throws STextException
    {
        Class<?> clazz = null;
        StringBuilder type = new StringBuilder();
        try
        {
            int c = reader.read();
            while(c != ':')
            {
                if(c == -1) throw new STextException("Unexpected end of input");
                type.append((char)c);
                c = reader.read();
            }
            String stype = type.toString();
            int index = stype.indexOf(',');
            // index > 0 means a full descriptor 'name,Id'. Anything else is treated as an Id alone
            // and looked up in the map; an unknown Id yields null.
            if(index > 0)
            {
                clazz = Class.forName(stype.substring(0, index));
                // The text after the comma is the map key, e.g. 'java.lang.String,1' stores '1'.
                classnameMap.put(stype.substring(index+1), clazz);
            }
            else
            {
                clazz = classnameMap.get(stype);
            }
        }
        catch (Exception e)
        {
            throw new STextException(e);
        }
        return clazz;
    }

    /**
     * Read the class of the next serialized value without consuming it.
     * @return the value class, or null for a null value
     * @throws STextException 
     */
    public Class<?> peekClass() throws STextException
    {
        try
        {
            // The 8192 mark limit bounds how many characters the Id and class descriptor may span
            // before reset.
            reader.mark(8192);
            readReferenceId();
            // readClass also records a new class Id here; the real read after reset stores the
            // same mapping again.
            Class<?> clazz = readClass();
            reader.reset();
            return clazz;
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }

    /**
     * Read the rest of the current line.
     * @throws STextException 
     */
    public String readLine() throws STextException
    {
        String line = null;
        try
        {
            line = reader.readLine();
        }
        catch (Exception e)
        {
            throw new STextException(e);
        }
        return line;
    }
}
