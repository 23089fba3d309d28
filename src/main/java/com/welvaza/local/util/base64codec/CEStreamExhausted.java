/*
 * IOException subtype with only the implicit no-argument constructor, so it carries no detail
 * text.
 */
package com.welvaza.local.util.base64codec;

import java.io.IOException;

public class CEStreamExhausted extends IOException
/**
 * Signal that an InputStream's end has been reached.
 * This exception represents no error.
 */
{
	static private final long serialVersionUID = 7916926527336946416L;
} // classe CEStreamExhausted
