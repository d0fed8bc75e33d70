package de.bramezo.xml.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class XMLSerializerTest
{
	/** the demo of main: the same XML again shows thiss and the enclosing object came back as the rebuilt object **/
	@Test
	public void testClassRoundTrips() throws Exception
	{
		XMLSerializer ser = new XMLSerializer(true);
		String xml = ser.serialize(new TestClass());
		Object obj = ser.rebuild(DocumentHelper.parseText(xml));
		assertTrue(obj instanceof TestClass);
		assertEquals(xml, ser.serialize(obj));
	}
}
