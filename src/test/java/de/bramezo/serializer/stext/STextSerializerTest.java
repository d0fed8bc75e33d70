package de.bramezo.serializer.stext;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class STextSerializerTest
{
    private STextSerializer ser = new STextSerializer();
    
    private String serialize(Object obj) throws STextException
    {
        StringWriter out = new StringWriter();
        ser.serialize(obj, out);
        return out.toString();
    }
    
    @Test
    public void simpleTestClassRoundTrips() throws STextException
    {
        SimpleTestClass simple = new SimpleTestClass();
        simple.xs = "other";
        String text = serialize(simple);
        SimpleTestClass rebuilt = (SimpleTestClass)ser.rebuild(new StringReader(text));
        assertEquals("other", rebuilt.xs);
        assertEquals(text, serialize(rebuilt));
    }
}
