/*
 * Pluggable mapping between one kind of value and a dom4j element; serialize writes it and rebuild
 * reads it back.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;

import org.dom4j.Element;

public interface Converter
{
	public void setXMLSerialzer(XMLSerializer xml);

	public Element serialize(Element element, Object obj) throws IOException;

	public Object rebuild(Object parent, Element element) throws IOException;
}
