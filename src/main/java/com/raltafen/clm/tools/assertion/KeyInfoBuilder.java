package com.raltafen.clm.tools.assertion;

/**
 * Construit l'élément KeyInfo d'une signature faite par la carte Vitale.
 */
public final class KeyInfoBuilder {

	private static final String VITALE_NS = "http://www.sesam-vitale.fr/xmldsig/2011/12/vitale";

	private KeyInfoBuilder() {
	}

	/**
	 * @param typeVitale type de la carte Vitale
	 * @param nature nature de la carte
	 * @param numSerieLogique numéro de série logique de la carte
	 * @param cleMere clé mère de la carte
	 * @return le KeyInfo portant les valeurs de la carte
	 */
	public static String buildAssertion(String typeVitale, String nature, String numSerieLogique, String cleMere) {
		// The vitale prefix is declared on VitaleKeyInfo itself, so the fragment stays well formed
		// inside a Signature with another default namespace. The four values are inserted as
		// given.
		return "<KeyInfo><vitale:VitaleKeyInfo xmlns:vitale=\"" + VITALE_NS + "\">"
				+ "<vitale:TypeVitale>" + typeVitale + "</vitale:TypeVitale>"
				+ "<vitale:Nature>" + nature + "</vitale:Nature>"
				+ "<vitale:NumSerieLogique>" + numSerieLogique + "</vitale:NumSerieLogique>"
				+ "<vitale:CleMere>" + cleMere + "</vitale:CleMere>"
				+ "</vitale:VitaleKeyInfo></KeyInfo>";
	}
}
