/*
 * STAND-IN for the CPS card middleware (a device, not rebuilt here). See README.md.
 */
package com.raltafen.clm.cryptolib.model;

public class CPSCard {

	private final InfosPS infosPS;

	public CPSCard(InfosPS infosPS) {
		this.infosPS = infosPS;
	}

	public InfosPS getInfosPS() {
		return infosPS;
	}
}
