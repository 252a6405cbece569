/*
 * Exercises AssertionSignature, which signs an assertion string with a Vitale card. The card
 * values come from a properties file, either named by the mica.resource system property or passed
 * directly to signDocument. Each test writes its own card file under a temporary directory. The
 * property is cleared after every test so that a card never carries into the next one. The checks
 * cover where the Signature lands, the algorithm chosen for each card type, the digest, the
 * KeyInfo values and the error raised when no card is found.
 */
package com.raltafen.clm.tools.assertion;

import static com.raltafen.clm.tools.assertion.TestCards.DSIG;
import static com.raltafen.clm.tools.assertion.TestCards.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Vitale card signatures, made through the MICA stand-in.
 */
class AssertionSignatureTest {

	private static final String VITALE_NS = "http://www.sesam-vitale.fr/xmldsig/2011/12/vitale";

	@TempDir
	File dir;

	@AfterEach
	void removeCard() {
		System.clearProperty("mica.resource");
	}

	/**
	 * Builds a minimal SAML assertion whose ID matches the reference _a1. Only the Issuer text
	 * varies, so two documents differ and must yield different signature values.
	 */
	private static String doc(String issuer) {
		return "<Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a1\"><Issuer>" + issuer
				+ "</Issuer><Subject><NameID>000000012345</NameID></Subject></Assertion>";
	}

	/**
	 * Writes a card file with the given type and fixed values. The returned path is what
	 * signDocument and the mica.resource property take.
	 */
	private String card(String type) throws Exception {
		File card = new File(dir, type + ".properties");
		Files.writeString(card.toPath(), "typeCarte=" + type + "\nnature=01\nnumSerieLogique=0123456789\ncleMere=A1\ncleSecrete=s3cr3t\n");
		return card.getPath();
	}

	@Test
	void signsTheDocumentWithTheDefaultCard() throws Exception {
		System.setProperty("mica.resource", card("V2"));

		String signed = new AssertionSignature(doc("x"), "_a1").signDocument(null);

		// Checked on the raw text before parsing: the signature must close right before Subject,
		// that is, after Issuer.
		assertTrue(signed.indexOf("</Signature><Subject>") > 0);
		Element assertion = TestCards.parse(signed).getDocumentElement();
		Element signature = first(assertion, DSIG, "Signature");
		assertEquals("Subject", signature.getNextSibling().getLocalName());
		assertEquals("http://www.sesam-vitale.fr/xmldsig/2011/06/V2-SHA256", first(signature, DSIG, "SignatureMethod").getAttribute("Algorithm"));
		assertEquals("#_a1", first(signature, DSIG, "Reference").getAttribute("URI"));
		// The expected digest is SHA-256 over the unsigned document bytes, so it covers the
		// assertion as it stood before the Signature was inserted.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(doc("x").getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(digest), first(signature, DSIG, "DigestValue").getTextContent());
		assertEquals("0123456789", first(signature, VITALE_NS, "NumSerieLogique").getTextContent());
		assertEquals("V2", first(signature, VITALE_NS, "TypeVitale").getTextContent());
		assertEquals("A1", first(signature, VITALE_NS, "CleMere").getTextContent());

		// With the same card, a different Issuer must change the signature value.
		Element other = first(TestCards.parse(new AssertionSignature(doc("y"), "_a1").signDocument(null)).getDocumentElement(), DSIG, "SignatureValue");
		assertNotEquals(first(signature, DSIG, "SignatureValue").getTextContent(), other.getTextContent());
	}

	@Test
	void algorithmFollowsTheTypeOfTheGivenCard() throws Exception {
		String signed = new AssertionSignature(doc("x"), "_a1").signDocument(card("V1IGEA"));
		assertTrue(signed.contains("<SignatureMethod Algorithm=\"http://www.sesam-vitale.fr/xmldsig/2011/06/V1IGEA-SHA256/20\">"));
		signed = new AssertionSignature(doc("x"), "_a1").signDocument(card("V1SCOT"));
		assertTrue(signed.contains("<SignatureMethod Algorithm=\"http://www.sesam-vitale.fr/xmldsig/2011/06/V1SCOT-SHA256/6\">"));
	}

	@Test
	void noCardEndsInTools005() {
		AssertionException e = assertThrows(AssertionException.class, () -> new AssertionSignature(doc("x"), "_a1").signDocument(null));
		assertEquals("TOOLS_ASS_005", e.getCode());
	}
}
