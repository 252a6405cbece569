/*
 * STAND-IN for the MICA Vitale card middleware (a device, not rebuilt here). See README.md.
 * A card is a .properties file (typeCarte, nature, numSerieLogique, cleMere, cleSecrete) named by
 * the resource, or by the system property mica.resource when no resource is given. The "card"
 * signs a digest with an HMAC-SHA256 under its secret key.
 */
package com.raltafen.clm.mica;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MICA {

	public String getTypeCarte() throws MicaException {
		return getTypeCarte(System.getProperty("mica.resource"));
	}

	public String getTypeCarte(String resource) throws MicaException {
		return readCard(resource).getProperty("typeCarte");
	}

	public MicaResponse signeAssertion(byte[] digest) throws MicaException {
		return signeAssertion(System.getProperty("mica.resource"), digest);
	}

	public MicaResponse signeAssertion(String resource, byte[] digest) throws MicaException {
		Properties card = readCard(resource);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(card.getProperty("cleSecrete").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return new MicaResponse(mac.doFinal(digest), card.getProperty("typeCarte"), card.getProperty("nature"),
					card.getProperty("numSerieLogique"), card.getProperty("cleMere"));
		} catch (Exception e) {
			throw new MicaException("Signature par la carte Vitale impossible : " + e.getMessage(), e);
		}
	}

	private Properties readCard(String resource) throws MicaException {
		if (resource == null) {
			throw new MicaException("Aucune carte Vitale dans le lecteur", null);
		}
		try (InputStream in = new FileInputStream(resource)) {
			Properties card = new Properties();
			card.load(in);
			return card;
		} catch (Exception e) {
			throw new MicaException("Carte Vitale illisible : " + e.getMessage(), e);
		}
	}
}
