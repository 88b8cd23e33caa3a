/*
 * An empty type with no fields or methods; it carries no data.
 */
package com.renvevik.android.entry;

public class MyBookPage {
}
