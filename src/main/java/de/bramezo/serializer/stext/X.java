package de.bramezo.serializer.stext;

class X
{
    String xs = "HAHA";
}
