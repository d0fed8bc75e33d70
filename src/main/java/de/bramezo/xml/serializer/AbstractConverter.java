/*
 * Shared reflection helpers for converters that write an object's fields as dom4j child elements
 * named after the fields and read them back. serializeField filters a field, writes its element,
 * adds a class attribute when the runtime type differs from the declared one, and hands the value
 * to the converter the owning XMLSerializer picks for that class. rebuildField and rebuildObject
 * run the reverse path and skip conversion when isNull is true. getInstance creates the target
 * object, resolving __ref back-references and inner-class constructors and registering new objects
 * by __id. setXMLSerialzer must be called before any of these.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.dom4j.Element;

public abstract class AbstractConverter implements Converter
{
	/**
	 * Owning serializer, used for converter lookup and the object registry; it stays null until
	 * setXMLSerialzer is called.
	 */
	private XMLSerializer	xmlSerializer	= null;

	@Override
	public void setXMLSerialzer(XMLSerializer xml)
	{
		xmlSerializer = xml;
	}

	public XMLSerializer getXMLSerializer()
	{
		return xmlSerializer;
	}

	/**
	 * Base filter hook that allows any non-null field; the four-argument overload calls it last,
	 * so subclasses can narrow it.
	 */
	protected boolean isSerializationAllowed(Field field)
	{
		if (field != null)
		{
			return true;
		}
		return false;
	}
	
	protected boolean isSerializationAllowed(Field field, Object obj, Object fieldValue)
	{
		/** Transient muss immer übersprungen werden! **/
		boolean bool = !Modifier.isTransient(field.getModifiers());

		/** Final Felder dürfen nicht serialisiert werden **/
		bool = bool && !Modifier.isFinal(field.getModifiers());

		/**
		 * "this$0" Feld (Referenz auf das äußere Objekt) wird nicht serialisiert *
		 */
		bool = bool && !field.getName().equals("this$0");
		return bool && isSerializationAllowed(field);
	}
	
	
	protected void serializeField(Element element,Object obj, Field field) throws IllegalArgumentException, IllegalAccessException,
			IOException
	{
		// Access is opened first so that Field.get can read private fields.
		if (!field.isAccessible())
		{
			field.setAccessible(true);
		}

		// The value is read before filtering because the four-argument check receives it.
		Object value = field.get(obj);

		if (!isSerializationAllowed(field, obj, value))
		{
			return;
		}

		if (value != null)
		{
			Element child = element.addElement(field.getName());
			// Example: a field declared as List that holds an ArrayList gets
			// class="java.util.ArrayList", which rebuildField later uses instead of the declared
			// type; when the types match exactly, no attribute is written.
			if (!value.getClass().equals(field.getType()))
			{
				child.addAttribute("class", value.getClass().getName());
			}
			/** Entsprechenden Converter holen und ausführen **/
			Converter ser = xmlSerializer.getConverter(value.getClass());
			ser.serialize(child, value);
		}
		else
		{
			// A null value still gets an element named after the field, and the converter
			// registered for null fills it in so that rebuild can restore null.
			Element child = element.addElement(field.getName());
			Converter ser = getXMLSerializer().getConverter(null);
			ser.serialize(child, value);
		}
	}
	
	
	protected void rebuildField(Object obj, Element fieldElement) throws SecurityException, NoSuchFieldException,
			ClassNotFoundException, IOException, IllegalArgumentException, IllegalAccessException
	{
		// The element name is taken as the field name; a lookup that finds nothing becomes
		// NoSuchFieldException.
		Field field = XMLSerializer.getDeclaredField(obj.getClass(), fieldElement.getName());
		if (field == null)
		{
			throw new NoSuchFieldException("Serialized Field not found in class: " + fieldElement.getName() + "; "
					+ obj.getClass());
		}

		if (!field.isAccessible())
		{
			field.setAccessible(true);
		}

		/** Richtige Klasse holen **/
		String sclazz = fieldElement.attributeValue("class");
		Class clazz = null;
		// An empty class attribute counts as absent and falls back to the declared field type.
		if (sclazz != null && !sclazz.equals(""))
		{
			clazz = Class.forName(sclazz);
		}
		else
		{
			/** null Unterscheidung ist weiter hinten **/
			clazz = field.getType();
		}

		Object value = null;
		// Only an explicit isNull of true, in any case, skips conversion and leaves value null; a
		// missing isNull converts normally.
		if (fieldElement.attributeValue("isNull") == null
				|| !fieldElement.attributeValue("isNull").equalsIgnoreCase("true"))
		{
			/** Converter je nach Objekt-Art holen **/
			Converter ser = xmlSerializer.getConverter(clazz);
			/**erzeugen nicht setzen**/
			value = ser.rebuild(obj, fieldElement);
		}

		/**
		 * Wert setzen!
		 **/
		field.set(obj, value);
	}
	
	/**
	 * Reads a standalone element rather than a field: with no class attribute clazz stays null and
	 * the serializer's converter for null is asked, and the result is returned instead of
	 * assigned.
	 */
	protected Object rebuildObject(Object obj,Element element) throws SecurityException,
			ClassNotFoundException, IOException, IllegalArgumentException
	{

		/** Richtige Klasse holen **/
		String sclazz = element.attributeValue("class");
		Class clazz = null;
		if (sclazz != null && !sclazz.equals(""))
		{
			clazz = Class.forName(sclazz);
		}

		Object value = null;
		if (!"true".equalsIgnoreCase(element.attributeValue("isNull")))
		{
			/** Converter je nach Objekt-Art holen **/
			Converter ser = xmlSerializer.getConverter(clazz);
			value = ser.rebuild(obj, element);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	protected Object getInstance(Object parent, Element element) throws SecurityException, NoSuchFieldException,
			ClassNotFoundException, IllegalArgumentException, InstantiationException, IllegalAccessException,
			InvocationTargetException, IOException
	{
		// A non-empty __ref returns the object already registered under that id, so shared and
		// cyclic references rebuild as the same instance.
		if ((element.attributeValue("__ref") != null) && (element.attributeValue("__ref").length() > 0))
		{
			return xmlSerializer.getObject(element.attributeValue("__ref"));
		}
		String sclazz = element.attributeValue("class");
		Class clazz = null;
		if (sclazz != null && !sclazz.equals(""))
		{
			clazz = Class.forName(sclazz);
		}
		else
		{
			// Without a class attribute the type comes from the parent's field named like the
			// element, so parent must be non-null here.
			clazz = XMLSerializer.getDeclaredField(parent.getClass(), element.getName()).getType();
		}

		// A null parameter array makes getDeclaredConstructor look up the no-argument constructor.
		Class[] constructorParams = null;

		Constructor construct;
		try
		{
			construct = clazz.getDeclaredConstructor(constructorParams);
		}
		catch (Exception ex)
		{
			/** Wenn die Klasse eine Innere Klasse ist; Constructor mit Outer-Klassen aussuchen **/
			if (clazz.getDeclaringClass() != null)
			{
				constructorParams = new Class[1];
				constructorParams[0] = clazz.getDeclaringClass();
			}
			// For a member class this looks for a constructor taking the declaring class; for a
			// top-level class constructorParams is still null and the no-argument lookup repeats.
			try
			{
				construct = clazz.getDeclaredConstructor(constructorParams);
			}
			catch (Exception exc)
			{
				// Last resort: whichever constructor getDeclaredConstructors lists first; its
				// arguments are filled below.
				Constructor[] con = clazz.getDeclaredConstructors();
				construct = con[0];
			}
		}
		if (!construct.isAccessible())
		{
			construct.setAccessible(true);
		}

		Object[] params = null;
		// Member classes with a parameterised constructor get their enclosing object as the single
		// argument: the object registered under __enclosingObject, otherwise parent. Any other
		// constructor gets null for every parameter, e.g. two nulls for a two-argument
		// constructor.
		if (clazz.getDeclaringClass() != null && construct.getParameterTypes().length > 0)
		{
			params = new Object[1];
			Object o = xmlSerializer.getObject(element.attributeValue("__enclosingObject"));
			if (o == null)
			{
				o = parent;
			}
			params[0] = o;
		}
		else
		{
			params = new Object[construct.getParameterTypes().length];
		}
		Object obj = null;
		try
		{
			// An argument mismatch, such as null passed for a primitive parameter, is rethrown as
			// IOException naming the constructor.
			obj = construct.newInstance(params);
		}
		catch (IllegalArgumentException ex)
		{
			throw new IOException("Unable to create instance: " + construct, ex);
		}

		// Registering under __id lets later __ref elements resolve to this object, before the
		// caller fills its fields.
		String id = element.attributeValue("__id");
		if ((id != null) && (id.length() > 0))
		{
			xmlSerializer.registerObject(id, obj);
		}
		return obj;
	}
}
