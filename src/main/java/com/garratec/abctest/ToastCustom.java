/*
 * Declares an empty class with no fields or methods.
 */
package com.garratec.abctest;

public class ToastCustom {
}
