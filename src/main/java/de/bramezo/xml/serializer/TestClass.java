/*
 * Sample object graph covering an inner-class array, boxed and primitive arrays, null fields, a
 * generic list, a raw HashMap and a field that refers back to its own object.
 */
package de.bramezo.xml.serializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class TestClass
{
	class xxx
	{
		private Long	innerLong	= new Long(42l);

		public xxx()
		{
		}
	}

	private xxx[]											myXXX			= new xxx[]
																					{ new xxx() };
	private Long											myLong			= new Long(45l);
	private TestClass										thiss;
	private Long[]											values			= new Long[]
																					{ new Long(1l) };
	private long[]											valuesx			= new long[]
																					{ 2, 3, 4 };
	private Long											yourLong		= new Long(33);
	private Long											herLong			= null;
	private long											plainLong		= 55L;
	private String											string			= null;
	private List<String>									list			= new ArrayList<String>();
	private HashMap	hashmapVAR		= new HashMap<String, String>();

	public TestClass()
	{
		hashmapVAR.put("HALLO2", "Welt3");
		hashmapVAR.put("XXX", "YYY");
		// This self reference makes serialization emit __ref for this field instead of recursing.
		thiss = this;
		list.add("ABC");
	}
}
