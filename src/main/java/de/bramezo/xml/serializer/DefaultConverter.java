/*
 * Generic converter for arbitrary objects. It writes each field returned by
 * XMLSerializer.getAllFields as a child element through AbstractConverter, and rebuilds by
 * creating an instance and restoring each child element as a field. Objects the serializer has
 * already seen get only a __ref attribute, so shared and cyclic graphs such as a self-referencing
 * field stay finite. Any failure is rethrown as IOException.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.dom4j.Element;

public class DefaultConverter extends AbstractConverter
{

	@Override
	public Element serialize(Element element, Object obj) throws IOException
	{
		try
		{
			// A non-negative reference means obj was written before; e.g. TestClass.thiss points
			// back at its owner and is emitted as __ref only.
			int ref = getXMLSerializer().getReference(obj);
			if (ref >= 0)
			{
				element.addAttribute("__ref", "" + ref);
				return element;
			}
			// Registered before the fields are visited so that a field pointing back at obj finds
			// it.
			getXMLSerializer().registerObject(obj, element);
			List fields = XMLSerializer.getAllFields(obj.getClass());
			for (int i = 0; i < fields.size(); i++)
			{
				Field field = (Field) fields.get(i);

				/** Inner Klassen Objekt holen **/
				if (field.getName().equals("this$0"))
				{
					field.setAccessible(true);
					// The enclosing instance is stored as a reference number in __enclosingObject,
					// where getInstance reads it back for the inner-class constructor;
					// serializeField's filter then skips the field itself.
					Object enclosingObject = field.get(obj);
					/** Referenz auf das Outer Objekt ermitteln **/
					ref = getXMLSerializer().getReference(enclosingObject);
					element.addAttribute("__enclosingObject", "" + ref);
				}

				serializeField(element, obj, field);
			}
		}
		catch (Exception e)
		{
			throw new IOException("Error while serializing object: " + obj.getClass(), e);
		}
		return element;
	}

	@Override
	public Object rebuild(Object parent, Element element) throws IOException
	{
		Object obj = null;
		try
		{
			/** Instanz erzeugen **/
			obj = getInstance(parent, element);

			/**
			 * Alle Knoten mit dem beiden entsprechenden Objekten (Knoten / Obj) durchlaufen und die Werte
			 * setzen.
			 **/
			List fieldElements = element.elements();
			Element fieldElement;
			for (int i = 0; i < fieldElements.size(); i++)
			{
				// Child order follows the XML, and each child names one field of obj.
				fieldElement = (Element) fieldElements.get(i);
				/**erzeugen, nicht setzen**/
				rebuildField(obj, fieldElement);
			}
			return obj;
		}
		catch (SecurityException ex)
		{
			throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: "
					+ element.asXML());
		}
		catch (NoSuchFieldException ex)
		{
			throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: "
					+ element.asXML());
		}
		catch (ClassNotFoundException ex)
		{
			throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: "
					+ element.asXML());
		}
		catch (InstantiationException ex)
		{
			throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: "
					+ element.asXML());
		}
		catch (IllegalAccessException ex)
		{
			throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: "
					+ element.asXML());
		}
		catch (InvocationTargetException ex)
		{
			throw new IOException("Error while rebuilding serialized object: parent: " + parent + "; xml: "
					+ element.asXML());
		}
	}
}
