/*
 * Declares a single call that starts extension registration and returns a boolean.
 */
package com.welvaza.local.videotalk;

public interface IServicesBinder
{
	public boolean startExtensionRegisterThread();
}
