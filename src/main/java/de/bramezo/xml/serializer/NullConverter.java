/*
 * Represents a null value: serialize only marks the element isNull="true", rebuild always returns
 * null, and no serializer is needed.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;

import org.dom4j.Element;

class NullConverter implements Converter
{
	@Override
	public void setXMLSerialzer(XMLSerializer xml)
	{
	}

	@Override
	public Element serialize(Element element, Object obj) throws IOException
	{
		element.addAttribute("isNull", "true");
		return element;
	}

	@Override
	public Object rebuild(Object obj, Element element) throws IOException
	{
		return null;
	}

}
