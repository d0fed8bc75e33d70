package de.bramezo.xml.serializer;

class X
{
	String xs = "HAHA";
}
