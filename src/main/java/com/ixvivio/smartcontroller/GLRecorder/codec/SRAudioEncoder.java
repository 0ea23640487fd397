/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.ixvivio.smartcontroller.GLRecorder.codec;

public class SRAudioEncoder {
}
