/*
 * Checks XMLSerializer: objects are written to XML text, rebuilt, and the second serialization
 * must match the first. Kinds holds one field for each value type the tests expect to round-trip,
 * including collections with null entries, a map with a null key and a null value, and a transient
 * and a final field that must not appear in the output. Bean drives rebuild from hand-written XML,
 * where lowercase elements fill public fields, capitalized elements with a class attribute reach
 * private fields through getters and setters, and serializeMethod adds a method call. Other tests
 * apply an XSLT transform while serializing, register a converter for a superclass, and expect
 * IOException for an unsupported type, an unknown class and malformed text.
 */
package de.bramezo.xml.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class XMLSerializerTest
{
	static class Kinds
	{
		byte			b			= 1;
		short			s			= 2;
		int				i			= 3;
		float			f			= 1.5f;
		double			d			= 2.25;
		boolean			bool		= true;
		char			c			= 'c';
		Character		character	= 'd';
		String			string		= "text";
		StringBuffer	buffer		= new StringBuffer("buf");
		Class			clazz		= String.class;
		Date			date		= new Date(1000);
		Timestamp		stamp		= new Timestamp(2000);
		Locale			locale		= Locale.GERMANY;
		/**
		 * The null in the middle checks that array slots keep their positions.
		 */
		Object[]		objects		= { "a", null, 3 };
		List<Integer>	list		= new ArrayList<Integer>(Arrays.asList(4, null, 5));
		Hashtable		table		= new Hashtable();
		/**
		 * The test fills this with a null key and a null value, and the rebuilt map must still be
		 * equal.
		 */
		Map<String, String>	map		= new HashMap<String, String>();
		/**
		 * Transient, so it is left out of the XML, and the rebuilt object keeps its initializer
		 * value 7 although 9 was set before serializing.
		 */
		transient int	skipped		= 7;
		/**
		 * Final fields are also absent from the output.
		 */
		final int		fixed		= 8;
	}

	public static class Bean
	{
		public int	count;
		public String	title;
		private int	size;
		private long	total;
		String		name;

		/**
		 * Private with a getter and setter; the test's capitalized Size element must reach it,
		 * while count and title match the public fields by name.
		 */
		public int getSize()
		{
			return size;
		}

		public void setSize(int size)
		{
			this.size = size;
		}

		public long getTotal()
		{
			return total;
		}

		public void setTotal(long total)
		{
			this.total = total;
		}

		/**
		 * A setter with no getter; the test fills name only by recording a setName call with
		 * serializeMethod.
		 */
		public void setName(String name)
		{
			this.name = name;
		}
	}

	/**
	 * Adds nothing, so serializing it shows whether a converter registered for Kinds also serves
	 * subclasses.
	 */
	static class Sub extends Kinds
	{
	}

	/** the demo of main: the same XML again shows thiss and the enclosing object came back as the rebuilt object **/
	@Test
	public void testClassRoundTrips() throws Exception
	{
		XMLSerializer ser = new XMLSerializer(true);
		String xml = ser.serialize(new TestClass());
		// Rebuilds from a parsed dom4j Document instead of a string.
		Object obj = ser.rebuild(DocumentHelper.parseText(xml));
		assertTrue(obj instanceof TestClass);
		assertEquals(xml, ser.serialize(obj));
	}

	@Test
	public void registeredKindsRoundTrip() throws Exception
	{
		XMLSerializer ser = new XMLSerializer(true);
		Kinds kinds = new Kinds();
		kinds.table.put("key", "value");
		kinds.map.put(null, "value");
		kinds.map.put("key", null);
		kinds.skipped = 9;
		String xml = ser.serialize(kinds);
		assertFalse(xml.contains("skipped"));
		assertFalse(xml.contains("fixed"));
		Kinds rebuilt = (Kinds) ser.rebuild(xml);
		assertEquals(Arrays.asList(4, null, 5), rebuilt.list);
		assertNull(rebuilt.objects[1]);
		assertEquals(Locale.GERMANY, rebuilt.locale);
		assertEquals(kinds.map, rebuilt.map);
		// 7 and not 9 proves the transient field was skipped and the initializer supplied the
		// value.
		assertEquals(7, rebuilt.skipped);
		assertEquals(xml, ser.serialize(rebuilt));
	}

	@Test
	public void transformerChangesDocument() throws Exception
	{
		// An identity stylesheet that copies every node except text inside string elements, which
		// becomes "changed".
		String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
				+ "<xsl:template match=\"string/text()\">changed</xsl:template></xsl:stylesheet>";
		Transformer tr = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xslt)));
		XMLSerializer ser = new XMLSerializer(true);
		// The transformer is applied to the XML before it is returned, so rebuild sees the changed
		// text.
		Kinds rebuilt = (Kinds) ser.rebuild(ser.serialize(new Kinds(), tr));
		assertEquals("changed", rebuilt.string);
	}

	@Test
	public void rebuildAppliesMethodFieldAndProperty() throws Exception
	{
		XMLSerializer ser = new XMLSerializer(true);
		Element element = DocumentHelper.parseText(
				"<Bean><count>5</count><title>boss</title><Size class=\"\">6</Size><Total class=\"\">7</Total></Bean>")
				.getRootElement();
		// Adds a setName call with the argument "bob" to the element, and rebuild performs it on
		// the bean.
		ser.serializeMethod(element, "setName", new Class[] { String.class }, new Object[] { "bob" });
		// Rebuilds into an existing Bean instead of creating one from the element name.
		Bean bean = (Bean) ser.rebuild(new Bean(), element);
		assertEquals(5, bean.count);
		assertEquals("boss", bean.title);
		assertEquals(6, bean.getSize());
		assertEquals(7, bean.getTotal());
		assertEquals("bob", bean.name);
		// Bean has no field or property that matches Unknown, so rebuild must fail with
		// IOException.
		Element unknown = DocumentHelper.parseText("<Bean><Unknown class=\"\">1</Unknown></Bean>").getRootElement();
		assertThrows(IOException.class, () -> ser.rebuild(new Bean(), unknown));
	}

	@Test
	public void convertersServeSubclassesOrFail() throws Exception
	{
		// A serializer built with false has no converter for Bean and fails with this
		// RuntimeException message.
		RuntimeException ex = assertThrows(RuntimeException.class, () -> new XMLSerializer(false).serialize(new Bean()));
		assertTrue(ex.getMessage().startsWith("No converter for class"));

		XMLSerializer ser = new XMLSerializer(false);
		// Registered for the superclass only; the assertion that follows expects it to be used for
		// Sub.
		ser.registerConverter(Kinds.class, new NullConverter());
		assertTrue(ser.serialize(new Sub()).contains("isNull=\"true\""));
	}

	@Test
	public void errorsGiveIOException()
	{
		XMLSerializer ser = new XMLSerializer(true);
		// Even with true, HashSet cannot be serialized, and the error arrives as IOException.
		assertThrows(IOException.class, () -> ser.serialize(new HashSet<String>()));
		// The class attribute names a class that cannot be loaded.
		assertThrows(IOException.class, () -> ser.rebuild("<XML class=\"de.bramezo.NoSuchClass\"/>"));
		// Text that is not XML at all must also give IOException, not a parser exception.
		assertThrows(IOException.class, () -> ser.rebuild("no xml"));
	}
}
