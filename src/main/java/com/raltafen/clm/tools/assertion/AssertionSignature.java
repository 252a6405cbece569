package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.mica.MICA;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.mica.MicaResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Assembles an XML-DSig signature as text and splices it into an already serialized assertion.
 * Signing is done through MICA, on the card resource it selects.
 */
public class AssertionSignature {

	private static final Logger log = LogManager.getLogger(AssertionSignature.class);

	private String doc;
	private String id;

	public AssertionSignature(String document, String id) {
		this.doc = document;
		this.id = id;
	}

	/**
	 * Signe le document xml Assertion via MICA et y insère la signature avant l'élément Subject
	 * 
	 * @param resourceVitale ressource de la carte Vitale, ou null pour la ressource par défaut
	 * @return le document signé
	 * @throws AssertionException
	 * @throws MicaException
	 */
	public String signDocument(String resourceVitale) throws AssertionException, MicaException {
		log.debug(">> signDocument");
		// calcul du digest AssertionValue
		byte[] digestValue;
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The digest covers the document string exactly as given, with no canonicalisation.
			// getBytes() uses the platform default charset.
			digestValue = md.digest(doc.getBytes());
		} catch (final NoSuchAlgorithmException e) {
			throw new AssertionException("Digest Algorithm SHA-256 non suporté");
		}
		// on génére le signed info
		final AssertionSignedInfo signedInfo = new AssertionSignedInfo(
				doc,
				id,
				findAlgo(resourceVitale),
				"http://www.w3.org/2001/04/xmlenc#sha256",
				digestValue);
		log.debug("signedInfo : " + signedInfo.get());

		// On génére la signature digest sur le SignedInfo
		final MicaResponse response = signWithMica(signedInfo.getC14n().getBytes(), resourceVitale);

		// on génére la signature value

		final String signatureValue = "<SignatureValue>" + Base64.getEncoder().encodeToString(response.getSignature())
				+ "</SignatureValue>";

		// on génére le key info

		final String keyInfo = KeyInfoBuilder.buildAssertion(response.getTypeVitale(), response.getNature(), response.getNumSerieLogique(),
				response.getCleMere());

		// Assemblage de la signature XML
		final String signature = "<Signature xmlns=\"" + "http://www.w3.org/2000/09/xmldsig#\">" + signedInfo.get() + signatureValue + keyInfo + "</Signature>";

		log.debug("XML Signature : " + signature);
		// Insertion de la signature dans le document origine
		final StringBuilder signedDoc = new StringBuilder(doc);
		// Requires the literal text "<Subject>" in doc. Otherwise indexOf returns -1 and insert
		// throws StringIndexOutOfBoundsException.
		signedDoc.insert(signedDoc.indexOf("<Subject>"), signature);

		log.debug("Document signé : " + signedDoc.toString());
		log.debug("<< signDocument");
		return signedDoc.toString();
	}

	/**
	 * V1IGEA and V1SCOT card types each get their own algorithm URI, and any other type gets the
	 * V2 one. A MICA failure becomes TOOLS_ASS_005.
	 */
	private String findAlgo(String resourceVitale) throws AssertionException {
		String algorithm;
		try {
			final MICA mica = new MICA();
			String typeCarte;
			if (resourceVitale != null)
				typeCarte = mica.getTypeCarte(resourceVitale);
			else
				typeCarte = mica.getTypeCarte();
			if (typeCarte.contains("V1IGEA"))
				algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V1IGEA-SHA256/20";
			else if (typeCarte.contains("V1SCOT"))
				algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V1SCOT-SHA256/6";
			else
				algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V2-SHA256";
		} catch (final MicaException e) {
			throw new AssertionException("TOOLS_ASS_005", e, e.getMessage());
		}
		return algorithm;
	}

	/**
	 * @param toSign : la chaine à signer
	 * @param resourceVitale ressource de la carte Vitale, ou null pour la ressource par défaut
	 * @return la réponse MICA contenant la signature
	 * @throws AssertionException
	 */
	private MicaResponse signWithMica(byte[] toSign, String resourceVitale) throws MicaException, AssertionException {
		try {
			/*
			 * On fait le digest
			 */
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			final byte[] digestToSign = md.digest(toSign);

			final MICA mica = new MICA();
			MicaResponse response;
			// A null resource selects the MICA overload that uses the default resource.
			if (resourceVitale == null)
				response = mica.signeAssertion(digestToSign);
			else
				response = mica.signeAssertion(resourceVitale, digestToSign);

			return response;
		} catch (final NoSuchAlgorithmException e) {
			throw new AssertionException("TOOLS_ASS_005", e, e.getMessage());
		}

	}
}
