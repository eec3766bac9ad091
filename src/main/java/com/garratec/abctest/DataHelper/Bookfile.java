package com.garratec.abctest.DataHelper;

public class Bookfile {
    public String f1;
    public int f2;
    public int f3;
    public byte[] f4;
}
