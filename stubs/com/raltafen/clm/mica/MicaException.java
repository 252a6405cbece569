/*
 * STAND-IN for the MICA Vitale card middleware (a device, not rebuilt here). See README.md.
 */
package com.raltafen.clm.mica;

/**
 * Carte Vitale illisible.
 */
public class MicaException extends Exception {

	public MicaException(String message, Throwable cause) {
		super(message, cause);
	}
}
