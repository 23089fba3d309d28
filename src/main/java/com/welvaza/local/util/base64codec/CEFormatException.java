/*
 * IOException subtype carrying only a message, so any handler for IOException also catches it.
 */
package com.welvaza.local.util.base64codec;

import java.io.IOException;

public class CEFormatException extends IOException
/**
 * Thrown when an error in format is found while reading the input.
 */
{
static private final long serialVersionUID = 1870747586871967434L;

public CEFormatException (String mess) { super (mess); }
} // classe CEFormatException
