/*
 * Declares an empty public class that has no fields or methods.
 */
package com.garratec.abctest.FileUtil;

public class ImportFile {
}
