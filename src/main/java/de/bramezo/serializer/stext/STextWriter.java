package de.bramezo.serializer.stext;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes one object per line as 'refId:classDescriptor:value'; Ids count from 0 per writer. E.g.
 * root '0:pkg.Root,0:', a String field '1:java.lang.String,1:hello', a second String '2:1:world'.
 */
public class STextWriter
{
    private Writer writer;
    private int currentIndent;
    private int classId;
    private int referenceId;
    /**
     * Keys compare by equals and hashCode, so two distinct but equal objects share one Id.
     */
    private Map<Object, String> references = new HashMap<Object, String>();
    private Map<Class<?>, String> classnameIds = new HashMap<Class<?>, String>();
    private boolean humanReadable = true;
    
    public STextWriter(Writer writer)
    {
        this.writer = writer;
    }

    /**
     * Write object start. Every object except the first starts on a new line;
     * in human readable mode it is indented by the current nesting depth.
     * @throws STextException 
     * 
     */
    public void objectStart() throws STextException
    {
        try
        {
            // currentIndent is 0 only before the root object, so the stream has no leading line
            // break.
            if(currentIndent != 0) writer.write("\r\n");
            if(isHumanReadable())
            {
                for(int i=0; i<currentIndent; i++)
                {
                    writer.write("  ");
                }
            }
            currentIndent++;
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }
    
    public void write(String string) throws STextException
    {
        try
        {
            writer.write(string);
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }
    
    public void objectEnd()
    {
        // Must pair with each objectStart; the depth drives both line breaks and indentation.
        currentIndent--;
    }

    /**
     * Write reference Id followed by ':'. An object seen for the first time gets a new Id,
     * an object already written gets its existing Id.
     * @return the existing Id, or null if the object was new
     * @throws STextException 
     * 
     */
    public String writeReferenceId(Object obj) throws STextException
    {
        String ref = references.get(obj);
        try
        {
            if(ref == null)
            {
                references.put(obj, "" + referenceId);
                // The Id is stored before the counter increments: the first new object gets '0:',
                // the next '1:'.
                writer.write("" + referenceId++ + ":");
            }
            else
            {
                writer.write(ref + ":");
            }
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
        return ref;
    }

    /**
     * Write serialized field name followed by ':', only in human readable mode.
     * @param name the field name
     * @throws STextException 
     */
    public void writeFieldName(String name) throws STextException
    {
        try
        {
            if(isHumanReadable())
            {
                writer.write(name + ":");
                writer.flush();
            }
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }

    /**
     * Write serialized class name. The first time a class is written the descriptor is
     * java.lang.XXX,1: where 1 is the newly assigned classname Id; later the Id alone
     * is written, e.g. 1: . A null value is written as a bare ':'.
     * @throws STextException 
     */
    public void writeClassName(Object value) throws STextException
    {
        try
        {
            if(value != null)
            {
                Class<?> type = value.getClass();
                String id = classnameIds.get(type);
                if(id == null)
                {
                    id = "" + classId++;
                    writer.write(type.getName() + ",");
                    classnameIds.put(type, id);
                }
                writer.write(id + ":");
            }
            else
            {
                writer.write(":");
            }
            writer.flush();
        }
        catch (IOException e)
        {
            throw new STextException(e);
        }
    }

    public boolean isHumanReadable()
    {
        return humanReadable;
    }

    public void setHumanReadable(boolean humanReadable)
    {
        this.humanReadable = humanReadable;
    }
}
