package com.raltafen.clm.tools.assertion;

/**
 * Mode d'authentification de l'utilisateur, qui fixe l'AuthnContextClassRef de l'assertion TSN.
 */
public enum TSNAssertionAuthentificationMode {

	/** Identifiant et mot de passe */
	LOGIN_PASSWORD,

	/** Certificat logiciel */
	CERTIFICATE,

	/** Carte CPS */
	CPS_CARD
}
