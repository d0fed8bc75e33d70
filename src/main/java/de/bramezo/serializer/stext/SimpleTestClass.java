/*
 * Class with a single String field that the main round trip uses.
 */
package de.bramezo.serializer.stext;

class SimpleTestClass
{
    String xs = "HAHA";
}
