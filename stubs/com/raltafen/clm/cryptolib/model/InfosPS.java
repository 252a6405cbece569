/*
 * STAND-IN for the CPS card middleware (a device, not rebuilt here). See README.md.
 */
package com.raltafen.clm.cryptolib.model;

public class InfosPS {

	private final String idNatPS;

	public InfosPS(String idNatPS) {
		this.idNatPS = idNatPS;
	}

	public String getIdNatPS() {
		return idNatPS;
	}
}
