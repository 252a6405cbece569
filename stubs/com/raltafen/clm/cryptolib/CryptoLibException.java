/*
 * STAND-IN for the CPS card middleware (a device, not rebuilt here). See README.md.
 */
package com.raltafen.clm.cryptolib;

/**
 * Carte CPS illisible.
 */
public class CryptoLibException extends Exception {

	public CryptoLibException(String message, Throwable cause) {
		super(message, cause);
	}
}
