/*
 * Data holder for one entry; insertbookinfo stores tag, offset and length.
 */
package com.garratec.abctest.DataHelper;

public class Bookfile {
    public String tag;
    public int offset;
    public int length;
    public byte[] rawBytes;
}
