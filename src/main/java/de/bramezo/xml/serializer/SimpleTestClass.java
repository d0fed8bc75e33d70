/*
 * Minimal sample with one initialised String field for serializer round trips.
 */
package de.bramezo.xml.serializer;

class SimpleTestClass
{
	String xs = "HAHA";
}
