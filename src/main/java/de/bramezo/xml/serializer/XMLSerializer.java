package de.bramezo.xml.serializer;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * as the name says, this class is for serializing objects.
 * with this coder, you'll also be able to serialize classes, which
 * are not serializable, either because they are not serializable themselves
 * or because not all referenced classes are serializable.
 * also this so called deployer is, unlike the java-serializer, able to
 * serialize java immutable Classes like java.lang.Integer or java.lang.String.<br>
 * you need to give a java object to the Serializer object, which gives an
 * XML String, which contains all objects information.<br>
 * furthermore you can give an XML based document and the deployer will
 * try to deserialize this document to java objects.<br>
 * you need the org.dom4j.jar package to work with this deployer.<br>
 */
public class XMLSerializer
{
    /**
     * Keys are Class objects. A direct hit needs the exact class, and getConverter walks up from
     * there.
     */
    private HashMap converters = new HashMap();
    /**
     * Holds state for one call only. During serialize it maps an object to its element, and during
     * rebuild it maps an id string to an object. It is null between calls, so registerObject,
     * getObject and getReference throw NullPointerException outside serialize or rebuild. Because
     * this and currentRef are shared, one instance must not handle two graphs at the same time.
     */
    private HashMap references;
    private int currentRef = 0;
    private boolean useDefaultConverter;
    private NullConverter nullConverter = new NullConverter();
    
    private SAXReader reader = createReader();

    /**
     * creates a reader with external entities disabled.
     */
    private static SAXReader createReader()
    {
        SAXReader saxReader = new SAXReader();
        try
        {
            // If the parser rejects one of these features, the trace is printed and the reader is
            // returned with that feature left at its default.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(SAXException ex)
        {
            ex.printStackTrace();
        }
        return saxReader;
    }

    /**
     * @param useDefaultConverter wether a default Converter should be used
     * in case, no other matching Converter was found.
     * The default Converter is constructed to "hit" all cases, which
     * means, it should always return a valid Converter
     */
    public XMLSerializer(boolean useDefaultConverter)
    {
        this.useDefaultConverter = useDefaultConverter;
        // Each primitive and its wrapper map to the same converter type, so field types and boxed
        // values rebuild the same way.
        registerConverter(Class.class, new ClassConverter());
        registerConverter(byte.class, new ByteConverter());
        registerConverter(Byte.class, new ByteConverter());
        registerConverter(short.class, new ShortConverter());
        registerConverter(Short.class, new ShortConverter());
        registerConverter(long.class, new LongConverter());
        registerConverter(Long.class, new LongConverter());
        registerConverter(boolean.class, new BooleanConverter());
        registerConverter(Boolean.class, new BooleanConverter());
        registerConverter(int.class, new IntConverter());
        registerConverter(Integer.class, new IntConverter());
        registerConverter(float.class, new FloatConverter());
        registerConverter(Float.class, new FloatConverter());
        registerConverter(double.class, new DoubleConverter());
        registerConverter(Double.class, new DoubleConverter());
        registerConverter(Character.class, new CharacterConverter());
        registerConverter(Locale.class, new LocaleConverter());
        registerConverter(Date.class, new DateConverter());
        registerConverter(Timestamp.class, new TimestampConverter());
        registerConverter(String.class, new StringConverter());
        registerConverter(Dictionary.class, new MapConverter());
        registerConverter(AbstractMap.class, new MapConverter());
        registerConverter(StringBuffer.class, new StringBufferConverter());
        registerConverter(List.class, new ListConverter());
    }
    
    /**
     * returns a Field Object for a given field name, which can be 
     * referenced to as described 
     * within java.lang.reflect.Field.<br>
     * furthermore, this method ignores visibility of the field. 
     * This means that
     * the field also works for private or protected fields!
     * the class and all its superclasses are searched.
     * 
     * @param clazz the class, on which the field should be fetched
     * @param field the name of the field to get.
     * @return the field Field, or null if no field with the given name exists.
     */
    public static Field getDeclaredField(Class clazz, String field) 
        throws SecurityException, NoSuchFieldException
    {
        Field f = null;
        /* loop through classes */
        while(clazz != null && f == null)
        {
            try
            {
                // The first match wins, so a field in a subclass hides a field with the same name
                // further up. Lookup errors are swallowed and the loop moves on to the superclass.
                f = clazz.getDeclaredField(field);
            }
            catch(Exception ex)
            {
            }
            clazz = clazz.getSuperclass();
        }
        // Returns null rather than throwing when no class in the chain declares the field.
        return f;
    }
    
    /**
     * registers an object under the given id within the references map.
     * @param id the id of the object
     * @param obj the object.
     */
    public void registerObject(Object id, Object obj)
    {
        references.put(id, obj);
    }
    
    /**
     * returns an Object for the given id (which in fact is not an Object,
     * but the Reference attribute value, from an XML Node)
     * @param id the id of the object
     * @return the object based on the given id, or null if no such object
     * can be found.
     */
    public Object getObject(String id)
    {
        return references.get(id);
    }
    
    /**
     * gets an integer reference to a given object, unique for this 
     * Object during serialization. 
     * the object has to be registered within the references HashMap;
     * the reference is stored as "__id" attribute on its element.
     * @param obj the object to reference
     * @return the reference value, or -1 if the object is not registered
     */
    public int getReference(Object obj)
    {
        Element  e =(Element) references.get(obj);
        if(e == null)
        {
            return -1;
        }
        String tmp = e.attributeValue("__id");
        int ref;
        if(tmp == null || tmp.length() <= 0)
        {
            // Ids are handed out lazily, only to objects that get referenced, starting at 1
            // because currentRef is reset to 0 per call. The first referenced object gets
            // __id="1", and later calls for the same object reuse that id.
            ref = ++currentRef;         
            e.addAttribute("__id", "" + ref);
        }
        else
        {
            ref = Integer.parseInt(tmp);
        }
        return ref;
    }
    
    /**
     * associates a converter to a java class type. a converter is needed for 
     * every object you want to serialize, as it converts the object to XML or 
     * the other way round. converters can be registered for any java 
     * class, from interface until superclass, as we do check all superclasses 
     * and interfaces along the class, if no directly associated converter is 
     * registered. see {@link XMLSerializer#getConverter(java.lang.Class) } 
     * for more information about our particular search.<br>
     * 
     * furthermore constructing an XMLSerializer registers automatically
     * some converters for most commonly used classes.
     * 
     * @param clazz the class in which the converter will be associated
     * @param ser the converter implementation.
     */
    public void registerConverter(Class clazz, Converter ser)
    {
        // A later registration for the same class replaces the earlier one. The callback lets the
        // converter reach back into this serializer.
        converters.put(clazz, ser);
        ser.setXMLSerialzer(this);
    }
    
    /**
     * returns a valid converter for the given java class type.
     * if no valid converter is found AND useDefaultConverter flag was
     * set to false, a RuntimeException is thrown. BUT, in any case, 
     * if a Converter is found, a non-null value is returned.<br>
     * 
     * the search order is: the null converter for a null class, an array
     * converter for array classes, then converters registered for the class
     * or one of its superclasses, then converters registered for the
     * interfaces directly implemented by the class or one of its
     * superclasses, and finally the default converter if enabled.
     * 
     * @param clazz the java class type to get the serializer for
     * @return a valid Converter
     */
    public Converter getConverter(Class clazz)
    {
        Converter ser = null;
        
        if(clazz == null)
        {
            ser = nullConverter;
        }
        if(ser == null)
        {
            // Arrays get a fresh ArrayConverter before any registered converter is looked up, so
            // an Object registration never catches arrays. This branch is reached only for
            // non-null classes, because the null check above already set ser.
            if(clazz.isArray())
            {
                ser = new ArrayConverter();
            }
        }
        Class cl = clazz;
        /* search for direct converters */
        while(ser == null && cl != null)
        {
            ser = (Converter)converters.get(cl);
            cl = cl.getSuperclass();
        }
        if(ser == null)
        {
            /* search for other converters */
            Class[] interfaces;
            cl = clazz;
            // Only the interfaces each class in the chain declares directly are checked, not the
            // interfaces those interfaces extend. ArrayList matches the List registration because
            // it names List itself.
            while(ser == null && cl != null)
            {
                /* search interfaces */
                interfaces = cl.getInterfaces();
                for(Class j : interfaces)
                {
                    ser = (Converter)converters.get(j);
                    if(ser != null)
                    {
                        break;
                    }
                }
                cl = cl.getSuperclass();
            }
        }
        if(ser == null && useDefaultConverter)
        {
            // A new DefaultConverter is created on every lookup and has to be wired to this
            // serializer here, since it never passes through registerConverter.
            ser = new DefaultConverter();
            ser.setXMLSerialzer(this);
        }
        if(ser == null)
        {
            throw new RuntimeException("No converter for class: " + clazz);
        }
        return ser;
    }
    
    /**
     * rebuilds an Object from the given XML String.
     * 
     * @param xml the xml string, from which we should rebuild a java object.
     * @return the rebuilt object.
     * @throws IOException if a read error occured.
     */
    public Object rebuild(String xml) throws IOException
    {
        try
        {
            return rebuild(reader.read(new StringReader(xml)));
        }
        catch(Exception ex)
        {
            // Parse errors and rebuild errors are both reported as this IOException with the
            // original cause attached.
            throw new IOException("Could not rebuild Object.", ex);
        }
    }
    
    /**
     * rebuilds an Object from the given XML Document.
     * 
     * @param doc the Document, from which we should rebuild a java object.
     * @return the rebuilt object.
     * @throws IOException if the root class could not be loaded.
     */
    public Object rebuild(Document doc) throws IOException
    {
        currentRef = 0;
        references = new HashMap();
        Object obj = null;
        // The first node of the document must be the root element with a class attribute. Its
        // element name is not checked.
        Element rootXML = (Element)doc.node(0);
        try
        {
            Class clazz = Class.forName(rootXML.attributeValue("class"));
            Converter ser = getConverter(clazz);
            // The root has no enclosing object, so the converter receives null as its parent.
            obj = ser.rebuild(null, rootXML);
        }
        catch(ClassNotFoundException cex)
        {
            throw new IOException("Could not rebuild, because class could not be"
                    + " loaded", cex);
            
        }
        /* memory cleanup, as these data is not needed anymore after rebuild */
        references = null;
        return obj;
    }
    
    /**
     * serializes the given Object obj into an XML String. 
     * this is the same as serialize(obj, null);
     *  
     * @param obj the object to serialize.
     * @return the XML based String, representing the object, which can be
     * used to rebuild a new Object.
     * @throws IOException if an error occurs during serializing.
     */
    public String serialize(Object obj) throws IOException
    {
        return serialize(obj, null);
    }
    
    /**
     * serializes the given Object obj into an XML String, using the 
     * given XML Transformer (if not null) to transform the serialized
     * document.
     * 
     * @param obj the object to serialize.
     * @param tr the transformer to apply, may be null.
     * @return the XML based String, representing the object, which can be
     * used to rebuild a new Object.
     * @throws IOException if an error occurs during serializing or transforming.
     */
    public String serialize(Object obj, Transformer tr) throws IOException
    {
        currentRef = 0;
        references = new HashMap();
        Document xml = DocumentHelper.createDocument();
        // A null root object fails here with NullPointerException. The root element is always
        // named XML and records the runtime class that rebuild loads.
        Converter ser = getConverter(obj.getClass());
        Element rootXML = xml.addElement("XML");
        rootXML.addAttribute("class", obj.getClass().getName());
        ser.serialize(rootXML, obj);
        /* memory cleanup, as these data is not needed anymore after the
         * serialization process
         */
        references = null;
        // The transformer runs after the reference map has already been released, so it works only
        // on the finished document.
        if(tr != null)
        {
            DocumentSource source = new DocumentSource(xml);
            try
            {
                DocumentResult result = new DocumentResult();
                tr.transform(source, result);
                xml = result.getDocument();
            }
            catch(TransformerConfigurationException ex)
            {
                // TransformerConfigurationException is a subclass of TransformerException, so its
                // catch must come first. It is wrapped with an empty message.
                throw new IOException("", ex);
            }
            catch(TransformerException ex)
            {
                throw new IOException("Could not convert XML Document", ex);
            }
        }
        return xml.asXML();
    }

    protected void serializeMethod(Element parent, String methodName, Class[] types, 
            Object[] params) throws IOException
    {
        Element m = parent.addElement("Method");
        /* method name */
        m.addAttribute("name", methodName);
        
        for(int j = 0;j < params.length;j++)
        {
            Element p = m.addElement("Parameter");
            /* parameter type */
            p.addAttribute("class", types[j].getName());
            // The declared type in "class" selects the method on rebuild, while "objectclass" is
            // the runtime type that gets instantiated. params must not contain null, and types
            // needs at least params.length entries.
            p.addAttribute("objectclass", params[j].getClass().getName());
            Converter s = getConverter(params[j].getClass());
            // Strings are written as plain text because rebuildMethod reads them back with getText
            // instead of instantiating and filling them.
            if(params[j] instanceof String)
            {
                p.addText(params[j].toString());
            }
            else
            {
                s.serialize(p, params[j]);
            }                
        }              
    }
    
    public void rebuildMethod(Object parent, Element element) throws IOException
    {
        try
        {
            /* now get the parameters */
            Class[] paramClasses = new Class[element.nodeCount()];
            Object[] params = new Object[paramClasses.length];
            for(int j = 0;j < paramClasses.length;j++)
            {
                // Every child node is cast to Element, so the Method element must hold only
                // Parameter elements and no text, including whitespace.
                Element param = (Element)element.node(j);
                paramClasses[j] = Class.forName(param.attributeValue("class"));
                if(param.attributeValue("objectclass").equals("java.lang.String"))
                {
                    params[j] = param.getText();
                }
                else
                {
                    // Non-string parameters need an accessible no-argument constructor and are
                    // filled through rebuild(Object, Element), not through a converter.
                    params[j] = Class.forName(
                            param.attributeValue("objectclass")).newInstance();
                    rebuild(params[j], param);
                }
            }
            // getMethod finds only public methods, which may be inherited, and their parameter
            // types must match the declared types exactly.
            Method method = parent.getClass().getMethod(
                    element.attributeValue("name"), paramClasses);
            method.invoke(parent, params);
        }
        catch(Exception ex)
        {
            throw new IOException("Error on deserializing", ex);
        }
    }
    
    
    public Object rebuild(Object obj, Element parent) throws IOException
    {
        try
        {
            Class clazz = obj.getClass();            
            for(int i = 0;i < parent.nodeCount();i++)
            {
                Element n = (Element)parent.node(i);
                if(n.getName().equals("Method"))
                {
                    rebuildMethod(obj, n);
                }
                else
                {
                    String name = n.getName();
                    Method m = null;
                    try
                    {
                        // getField sees only public fields, including inherited ones. Any other
                        // name falls through to the getter/setter pair.
                        Field field = clazz.getField(name);
                        if(field.getType().equals(int.class))
                        {
                            // An int field takes the text of the element's first child node. That
                            // node must exist, or node(0) returns null.
                            field.set(obj, new Integer(n.node(0).getText()));
                        }
                        else
                        {
                            field.set(obj, getConverter(field.getType()).rebuild(obj, n));
                        }
                    }
                    catch(NoSuchFieldException nsf)
                    {
                        /* no public field, so use the getter/setter pair */
                        try
                        {
                            // The element name is used verbatim after get/set, so an element named
                            // "Name" needs public getName() and setName(T), where T is exactly the
                            // getter's return type.
                            m = clazz.getMethod("get" + name, (Class[])null);
                            Class cl = m.getReturnType();
                            m = clazz.getMethod("set"  + name, cl);
                            // The element must carry a class attribute, though it may be empty. A
                            // missing attribute causes a NullPointerException, which becomes an
                            // IOException. A non-empty value replaces the getter's return type as
                            // the type to build.
                            if(!n.attributeValue("class").equals(""))
                            {
                                cl = Class.forName(n.attributeValue("class"));
                            }
                            // Types are handled in three ways: int is parsed from the first child
                            // node, a type registered exactly (no superclass search) with a
                            // BaseConverter is converted from text, and any other type is created
                            // through its no-argument constructor and filled recursively.
                            if(cl == int.class)
                            {
                                Object ob = new Integer(n.node(0).getText());
                                m.invoke(obj, ob);
                            }
                            else if(converters.get(cl) instanceof BaseConverter)
                            {
                                m.invoke(obj, getConverter(cl).rebuild(obj, n));
                            }
                            else
                            {
                                // The setter receives the new, still empty instance, and rebuild
                                // fills it afterwards. Only a setter that keeps that same
                                // reference ends up with the filled state.
                                Object ob = cl.newInstance();
                                m.invoke(obj, ob);
                                rebuild(ob, n);
                            }
                        }
                        catch(Exception ex)
                        {
                            throw new IOException("Error on deserializing", ex);
                        }
                    }
                    
                }
            }
            return obj;
        }
        catch(Exception ex)
        {
            // The trace is printed and the IOException is thrown without the original exception as
            // its cause.
            ex.printStackTrace();
            throw new IOException("Error on deserializing");
        }
    }
    /**
     * our own version of fields getter. 
     * we use the declared fields feature, so we get all fields
     * defined through the class and its superclasses into our list.
     * 
     * @param clazz the class to get all fields for
     * @return a list of Field Objects
     */
    public static List getAllFields(Class clazz)
    {
        List list = new ArrayList();
        while(clazz != null)
        {
            // Fields are collected subclass first and include static and private fields. A name
            // hidden in a subclass appears once per declaring class.
            Field[] fields = clazz.getDeclaredFields();
            for(int i = 0;i < fields.length;i++)
            {
                list.add(fields[i]);
            }      
            clazz = clazz.getSuperclass();
        }
        return list;
    }
    
    /**
     * base converter implementation for all most needed Object operations
     *
     */
    abstract class BaseConverter implements Converter
    {
        /**
         * Left empty because inner converters already reach the enclosing serializer.
         */
        public void setXMLSerialzer(XMLSerializer xml)
        {
        }
        
        public Element serialize(Element parent, Object obj) throws IOException
        {
            // The text form is toString(), and each subclass's rebuild parses that same text back.
            parent.addText(obj.toString());
            return parent;
        }
    }
    class LongConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            return new Long(element.getText());
        }        
    }
    class StringConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            return element.getText();
        }        
    }
    class ClassConverter extends BaseConverter
    {
        public Element serialize(Element parent, Object obj) throws IOException
        {
            Class clz = (Class)obj;
            parent.addText(clz.getName());
            return parent;
        }        
        
        public Object rebuild(Object forObject, Element element) throws IOException
        {
            Class clz = null;
            try
            {
                clz = Class.forName(element.getText());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return clz;
        }
    }
    class DateConverter extends BaseConverter
    {
        public Element serialize(Element parent, Object obj) throws IOException
        {
            Date date = (Date)obj;
            parent.addText(""  + date.getTime());
            return parent;
        }        
        
        public Object rebuild(Object forObject, Element element) throws IOException
        {
            Date date = null;
            try
            {               
                long time = Long.parseLong(element.getText());
                date = new Date(time);           
                                
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return date;
        }        
    }
    
    class TimestampConverter extends BaseConverter
    {
        public Element serialize(Element parent, Object obj) throws IOException
        {
            Timestamp date = (Timestamp)obj;
            // Only epoch milliseconds are stored, so the sub-millisecond nanos of the Timestamp
            // are not kept. Timestamp is a Date subclass but is looked up exactly first, so this
            // converter takes precedence over DateConverter.
            parent.addText(""  + date.getTime());
            return parent;
        }        
        
        public Object rebuild(Object forObject, Element element) throws IOException
        {
            Timestamp date = null;
            try
            {               
                // A parse failure prints the trace and returns null instead of throwing.
                long time = Long.parseLong(element.getText());
                date = new Timestamp(time);           
                                
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return date;
        }
    }
    
    class StringBufferConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            return new StringBuffer(element.getText());
        }        
    }
    class ByteConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            return new Byte(element.getText());
        }        
    }
    class ShortConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            return new Short(element.getText());
        }        
    }
    class IntConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            return new Integer(element.getText());
        }        
    }
    class CharacterConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            // Only the first character is kept. Empty text throws StringIndexOutOfBoundsException.
            return new Character(element.getText().charAt(0));
        }        
    }
    
    class FloatConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            return new Float(element.getText());
        }        
    }
    class DoubleConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            return new Double(element.getText());
        }
    }
    class LocaleConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            /* Locale.toString() format: language_country_variant */
            String[] parts = element.getText().split("_", 3);
            // A split limit of 3 keeps any further underscores inside the variant. "en_US_POSIX"
            // gives ("en", "US", "POSIX"), and "de" gives ("de", "", "").
            return new Locale(parts[0], parts.length > 1 ? parts[1] : "",
                    parts.length > 2 ? parts[2] : "");
        }
    }
    class BooleanConverter extends BaseConverter
    {
        public Object rebuild(Object parent, Element element) throws IOException
        {
            // Only "true", ignoring case, gives true. Any other text, including an empty string,
            // gives false.
            return new Boolean(element.getText());
        }        
    }
    
    class ArrayConverter implements Converter
    {
        public void setXMLSerialzer(XMLSerializer xml)
        {
        }
        
        public Element serialize(Element parent, Object arrObject) 
            throws IOException
        {
            
            // The array's runtime class name is recorded on the element itself, because rebuild
            // reads the component type from it.
            parent.addAttribute("class", arrObject.getClass().getName());
            
            for(int i = 0;i < Array.getLength(arrObject);i++)
            {
                Element e = parent.addElement("item");
                if(Array.get(arrObject,i) != null)
                {
                    Object o = Array.get(arrObject,i); 
                    e.addAttribute("class", o.getClass().getName());
                    Converter s = getConverter(o.getClass());
                    s.serialize(e, o);
                }
                else
                {
                    Converter s = getConverter(null);
                    s.serialize(e, null);
                }
            }           
            return parent;
        }
        
        public Object rebuild(Object forObject, Element element) throws IOException
        {
            Object array = null;
            try
            {
                Class clz = Class.forName(element.attributeValue("class"));
                // The array length is the child node count, so every child must be an item
                // element. Items marked isNull="true" stay at the component type's default value,
                // such as null or 0.
                array = Array.newInstance(clz.getComponentType(), element.nodeCount());
                for(int i = 0; i < element.nodeCount();i++)
                {
                    Element e = (Element)element.node(i);
                    if(e.attributeValue("isNull") == null || 
                            !e.attributeValue("isNull").equalsIgnoreCase("true")) 
                    {
                        clz = Class.forName(e.attributeValue("class"));
                        Converter s = getConverter(clz);
                        // The rebuilt array is passed as the parent. For primitive arrays,
                        // Array.set unwraps the wrapper value, so an int[] item with class
                        // java.lang.Integer is handled by IntConverter.
                        Object value = s.rebuild(array, e);
                        Array.set(array, i, value);
                    }
                }
            }
            catch(ClassNotFoundException cex)
            {
                throw new IOException("Could not rebuild, because class could not be loaded", cex);
            }
            return array;
        }
        
    }
    
    class ListConverter extends AbstractConverter
    {
        public Element serialize(Element parent, Object arrObject) 
            throws IOException
        {            
            parent.addAttribute("class", arrObject.getClass().getName());
            
            List list = (List)arrObject;
            for(int i = 0;i < list.size();i++)
            {
                Element e = parent.addElement("item");
                if(list.get(i) != null)
                {
                    Object o = list.get(i); 
                    e.addAttribute("class", o.getClass().getName());
                    Converter s = getConverter(o.getClass());
                    s.serialize(e, o);
                }
                else
                {
                    Converter s = getConverter(null);
                    s.serialize(e, null);
                }
            }           
            return parent;
        }
        
        public void rebuild(List list, Element parent) throws IOException
        {
            try
            {
                for(int i = 0; i < parent.nodeCount();i++)
                {
                    Element e = (Element)parent.node(i);
                    Object value = null;
                    if(e.attributeValue("isNull") == null || 
                            !e.attributeValue("isNull").equalsIgnoreCase("true")) 
                    {
                        Class clz = Class.forName(e.attributeValue("class"));
                        Converter s = getConverter(clz);
                        value = s.rebuild(list, e);
                    }
                    // Null items are added as null so that list positions match the serialized
                    // order.
                    list.add(value);
                }
            }
            catch(ClassNotFoundException cex)
            {
                throw new IOException("Could not rebuild, because class could not be loaded", cex);
            }            
        }
        
        public Object rebuild(Object forObject, Element element) throws IOException
        {
            Object obj = null;
            try
            {
                obj = getInstance(forObject, element);
            }
            catch(Exception ex)
            {
                throw new IOException("Unable to create instance", ex);
            }            
            rebuild((List)obj, element);
            return obj;
        }
    }
    
    class MapConverter extends AbstractConverter
    {
        public Element serialize(Element parent, Object obj) throws IOException
        {
            Map map = (Map)obj;
            Set set = map.keySet();
            Iterator iter = set.iterator();
            while(iter.hasNext())
            {
                Object key = iter.next();
                Object value = map.get(key);
                Element node = parent.addElement("key");
                if(key != null)
                {
                    node.addAttribute("class", key.getClass().getName());
                }
                // A null key has no class attribute and is written by the null converter.
                Converter s = getConverter(key != null ? key.getClass() : null);
                s.serialize(node, key);
                node = parent.addElement("value");
                if(value != null)
                {
                    node.addAttribute("class", value.getClass().getName());
                }
                s = getConverter(value != null ? value.getClass() : null);
                s.serialize(node, value);
            }
            return parent;
        }
        
        protected void rebuild(Map map, Element element) throws IOException
        {
            // Keys and values are adjacent siblings, key first, so the loop steps by two. An odd
            // child count makes the last node(i+1) fail.
            for(int i = 0; i < element.nodeCount();i+=2)
            {
                try
                {
                    Element e = (Element)element.node(i);
                    Object key = rebuildObject(map, e);
                    e = (Element)element.node(i+1);
                    Object value = rebuildObject(map, e);
                    map.put(key, value);
                }
                catch(ClassNotFoundException cex)
                {
                    throw new IOException("Could not rebuild, because class could not be loaded", cex);
                }
            }
        }
        
        public Object rebuild(Object forObject, Element element) 
            throws IOException
        {
            Object obj = null;
            try
            {
                obj = getInstance(forObject, element);
            }
            catch(Exception ex)
            {
                throw new IOException("Unable to create instance", ex);
            }
            rebuild((Map)obj, element);
            return obj;
        }   
    }
    public static void main(String[] args)
    {
        long start = System.nanoTime();
        XMLSerializer ser = new XMLSerializer(true);
        try
        {
            // Round trip: the output of the second serialize is compared with the first, and the
            // elapsed nanoseconds are printed.
            String sxml = ser.serialize(new TestClass());
            System.out.println(sxml);
            Object obj = ser.rebuild(DocumentHelper.parseText(sxml));
            String xml = ser.serialize(obj);
            System.out.println(xml);
            System.out.println(sxml.equals(xml));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        long end = System.nanoTime();
        System.out.println("" + (end - start));
    }
}
