/*
 * STAND-IN for the MICA Vitale card middleware (a device, not rebuilt here). See README.md.
 */
package com.raltafen.clm.mica;

/**
 * Signature faite par la carte Vitale, avec les valeurs de la carte.
 */
public class MicaResponse {

	private final byte[] signature;
	private final String typeVitale;
	private final String nature;
	private final String numSerieLogique;
	private final String cleMere;

	public MicaResponse(byte[] signature, String typeVitale, String nature, String numSerieLogique, String cleMere) {
		this.signature = signature;
		this.typeVitale = typeVitale;
		this.nature = nature;
		this.numSerieLogique = numSerieLogique;
		this.cleMere = cleMere;
	}

	public byte[] getSignature() {
		return signature;
	}

	public String getTypeVitale() {
		return typeVitale;
	}

	public String getNature() {
		return nature;
	}

	public String getNumSerieLogique() {
		return numSerieLogique;
	}

	public String getCleMere() {
		return cleMere;
	}
}
