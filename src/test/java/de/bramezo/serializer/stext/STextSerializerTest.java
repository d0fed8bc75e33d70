/*
 * Checks that STextSerializer turns object graphs into text and rebuilds them. Most tests go
 * through roundTrip, which serializes a fixture, rebuilds it, serializes the result again and
 * requires both texts to match before the fields are checked. The fixtures cover arrays with null
 * slots, null fields of several kinds, values held in Object-typed fields, shared and self
 * references, and a non-static inner class. Truncated input and compact writer output get their
 * own tests, and the field ser serves every call within a test.
 */
package de.bramezo.serializer.stext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class STextSerializerTest
{
    static class Arrays
    {
        /**
         * The null sits between two entries, so a null slot must not shift the entries after it.
         */
        String[] strings = new String[] {"a", null, "b"};
        int[] ints = new int[] {1, 2};
        /**
         * Fields are rebuilt by position, so a trailing field would show an array that consumed
         * too much or too little text.
         */
        String after = "after";
    }
    
    /**
     * Every field except after stays null, covering a string, a boxed number, an object and an
     * array.
     */
    static class Nulls
    {
        String string;
        Integer integer;
        SimpleTestClass object;
        String[] array;
        String after = "after";
    }
    
    static class Mixed
    {
        /**
         * Declared as Object, so rebuilding must take the class from the text and not from the
         * field type; the 5 below autoboxes to Integer.
         */
        Object string = "text";
        Object integer = 5;
        Object[] objects = new Object[] {"a", 1};
        String after = "after";
    }
    
    static class Shared
    {
        /**
         * new String makes two distinct but equal strings, and the test checks only the value of
         * second, not identity.
         */
        String first = new String("same");
        String second = new String("same");
        SimpleTestClass one = new SimpleTestClass();
        /**
         * two aliases one, so rebuilding must restore a single instance for both fields.
         */
        SimpleTestClass two = one;
        /**
         * Points back at the enclosing object, a cycle that rebuild must close onto the very
         * object being built.
         */
        Shared self = this;
    }
    
    static class Outer
    {
        Inner inner = new Inner();
        String after = "after";
        
        /**
         * Non-static, so each Inner carries a hidden reference to its Outer, which must survive
         * the round trip as well.
         */
        class Inner
        {
            String value = "inner";
        }
    }
    
    private STextSerializer ser = new STextSerializer();
    
    private String serialize(Object obj) throws STextException
    {
        StringWriter out = new StringWriter();
        ser.serialize(obj, out);
        return out.toString();
    }
    
    /**
     * Rebuild the serialized object and check that the rebuilt object serializes to the same text.
     */
    private Object roundTrip(Object obj) throws STextException
    {
        String text = serialize(obj);
        Object rebuilt = ser.rebuild(new StringReader(text));
        // Matching text after a second pass shows the rebuilt graph agrees field for field,
        // including nulls and class names.
        assertEquals(text, serialize(rebuilt));
        return rebuilt;
    }
    
    @Test
    public void simpleTestClassRoundTrips() throws STextException
    {
        SimpleTestClass simple = new SimpleTestClass();
        simple.xs = "other";
        assertEquals("other", ((SimpleTestClass)roundTrip(simple)).xs);
    }
    
    @Test
    public void arraysRoundTrip() throws STextException
    {
        Arrays rebuilt = (Arrays)roundTrip(new Arrays());
        assertArrayEquals(new String[] {"a", null, "b"}, rebuilt.strings);
        assertArrayEquals(new int[] {1, 2}, rebuilt.ints);
        assertEquals("after", rebuilt.after);
        // An array can also be the root object, not only a field.
        assertArrayEquals(new String[] {"root"}, (String[])roundTrip(new String[] {"root"}));
    }
    
    @Test
    public void nullsRoundTrip() throws STextException
    {
        Nulls rebuilt = (Nulls)roundTrip(new Nulls());
        assertNull(rebuilt.string);
        assertNull(rebuilt.integer);
        assertNull(rebuilt.object);
        assertNull(rebuilt.array);
        assertEquals("after", rebuilt.after);
    }
    
    @Test
    public void valuesRebuildByTheirWrittenClass() throws STextException
    {
        Mixed rebuilt = (Mixed)roundTrip(new Mixed());
        assertEquals("text", rebuilt.string);
        assertEquals(5, rebuilt.integer);
        assertArrayEquals(new Object[] {"a", 1}, rebuilt.objects);
        assertEquals("after", rebuilt.after);
    }
    
    @Test(timeout = 10000)
    public void truncatedTextFails() throws STextException
    {
        String text = serialize(new SimpleTestClass());
        // Cutting after the last newline drops the final line; the timeout turns a reader that
        // waits for more input into a failure.
        assertThrows(STextException.class, () -> ser.rebuild(new StringReader(text.substring(0, text.lastIndexOf('\n') + 1))));
        // Cutting before the last comma leaves a partial line, which must also raise
        // STextException.
        assertThrows(STextException.class, () -> ser.rebuild(new StringReader(text.substring(0, text.lastIndexOf(',')))));
    }
    
    @Test
    public void sharedReferencesRoundTrip() throws STextException
    {
        Shared rebuilt = (Shared)roundTrip(new Shared());
        assertEquals("same", rebuilt.second);
        assertSame(rebuilt.one, rebuilt.two);
        assertSame(rebuilt, rebuilt.self);
    }
    
    @Test
    public void innerClassRoundTrips() throws STextException
    {
        Outer rebuilt = (Outer)roundTrip(new Outer());
        assertEquals("inner", rebuilt.inner.value);
        assertEquals("after", rebuilt.after);
    }
    
    @Test
    public void compactOutputRebuilds() throws STextException
    {
        Shared shared = new Shared();
        StringWriter out = new StringWriter();
        STextWriter writer = new STextWriter(out);
        writer.setHumanReadable(false);
        // Writes through the converter with a non-human-readable writer, bypassing ser.serialize,
        // so rebuild must accept the compact form.
        ser.getConverter(Shared.class).serialize(shared, writer);
        Shared rebuilt = (Shared)ser.rebuild(new StringReader(out.toString()));
        assertSame(rebuilt, rebuilt.self);
        // Compares both objects in the default readable form, since out holds the compact text.
        assertEquals(serialize(shared), serialize(rebuilt));
    }
}
