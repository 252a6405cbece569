/*
 * STAND-IN for the CPS card middleware (a device, not rebuilt here). See README.md.
 * The "card" in the reader is a PKCS#12 file named by the system property cryptolib.card,
 * opened with the PIN in cryptolib.pin.
 */
package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.InfosPS;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class CryptoLibWrapper {

	/** Mode d'affichage des erreurs de la carte */
	public enum Mode {
		DISPLAY_ALL_ERRORS, DISPLAY_UNSIGNED_ERRORS
	}

	private CryptoLibWrapper() {
	}

	public static X509Certificate getSignatureCertificate() throws CryptoLibException {
		return (X509Certificate) readEntry().getCertificate();
	}

	public static PrivateKey getSignaturePrivateKey() throws CryptoLibException {
		return readEntry().getPrivateKey();
	}

	/** L'idNatPS de la carte est le CN du certificat de signature. */
	public static CPSCard readCard() throws CryptoLibException {
		try {
			String cn = null;
			for (Rdn rdn : new LdapName(getSignatureCertificate().getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					cn = (String) rdn.getValue();
				}
			}
			return new CPSCard(new InfosPS(cn));
		} catch (javax.naming.InvalidNameException e) {
			throw new CryptoLibException(e.getMessage(), e);
		}
	}

	private static KeyStore.PrivateKeyEntry readEntry() throws CryptoLibException {
		String card = System.getProperty("cryptolib.card");
		String pin = System.getProperty("cryptolib.pin", "");
		if (card == null) {
			throw new CryptoLibException("Aucune carte CPS dans le lecteur", null);
		}
		try (InputStream in = new FileInputStream(card)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, pin.toCharArray());
			for (String alias : Collections.list(keyStore.aliases())) {
				if (keyStore.isKeyEntry(alias)) {
					return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(pin.toCharArray()));
				}
			}
		} catch (Exception e) {
			throw new CryptoLibException("Carte CPS illisible : " + e.getMessage(), e);
		}
		throw new CryptoLibException("Aucune clé de signature sur la carte CPS", null);
	}
}
