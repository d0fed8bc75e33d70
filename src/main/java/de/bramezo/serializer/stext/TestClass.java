/*
 * Sample object graph covering an inner-class array, boxed and primitive arrays, null fields, a
 * self reference and a HashMap.
 */
package de.bramezo.serializer.stext;

import java.util.HashMap;

@SuppressWarnings({ "rawtypes", "unchecked" })
class TestClass
{
    private xxx[] myXXX = new xxx[] {new xxx()};
    private Long myLong = new Long(45);
    private TestClass thiss;
    private Long[] values = new Long[] {new Long(1)};
    private long[] valuesx = new long[] {2, 3,4};
    private Long yourLong = new Long(33);
    private Long herLong = null;
    private long plainLong = 55;
    private String string = null;
        
    private HashMap hashmapVAR = new HashMap();
    
    public TestClass()
    {
        hashmapVAR.put("HALLO2", "Welt3");
        hashmapVAR.put("XXX", "YYY");
        // Points back at this instance, so writing it reuses the root's reference Id.
        thiss = this;
    }
    
    // As a non-static inner class, its constructor takes the enclosing TestClass, which
    // STextReader.getInstance supplies as null.
    class xxx
    {
        private Long innerLong = new Long(42);
        
        public xxx()
        {
        }
    }
}
