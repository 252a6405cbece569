/*
 * Tests the PS and TSN factory methods that take no key; they sign with the card pointed to by the
 * cryptolib.card and cryptolib.pin system properties. Before each test, a PKCS#12 store with CN
 * 899700001 is made and its public key is kept to verify signatures. After each test, both
 * properties are cleared. The checks cover the signed output, the NameID taken from the card, the
 * refusal when the requested holder differs from the card, and the error codes when no card is
 * set.
 */
package com.raltafen.clm.tools.assertion;

import static com.raltafen.clm.tools.assertion.TestCards.SAML;
import static com.raltafen.clm.tools.assertion.TestCards.count;
import static com.raltafen.clm.tools.assertion.TestCards.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.PublicKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * PS assertions and TSN Responses signed by the CPS card, read through the card stand-in.
 */
class CPSCardTest {

	private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";

	@TempDir
	File dir;

	private PublicKey cardKey;

	@BeforeEach
	void insertCard() throws Exception {
		// The CN given here is the holder identifier that the factories are expected to put in
		// NameID and to compare with the requested one.
		File card = TestCards.keyStore(dir, "899700001");
		cardKey = TestCards.entry(card).getCertificate().getPublicKey();
		System.setProperty("cryptolib.card", card.getPath());
		System.setProperty("cryptolib.pin", TestCards.PASSWORD);
	}

	@AfterEach
	void removeCard() {
		System.clearProperty("cryptolib.card");
		System.clearProperty("cryptolib.pin");
	}

	@Test
	void psAssertionIsSignedByTheCardOfTheCaller() throws Exception {
		// The methods that take no key return Base64 text, hence parseBase64 before the XML is
		// read.
		Element assertion = TestCards.parseBase64(new PSAssertionFactory().createAssertion("app", "899700001")).getDocumentElement();

		assertEquals("Assertion", assertion.getLocalName());
		TestCards.assertSigned(assertion, cardKey);
		Element nameId = first(assertion, SAML, "NameID");
		assertEquals("CPS", nameId.getAttribute("NameQualifier"));
		assertEquals("899700001", nameId.getTextContent());
		assertEquals("SyncAppId", first(assertion, SAML, "Attribute").getAttribute("Name"));
		assertEquals("app", first(assertion, SAML, "AttributeValue").getTextContent());

		Element anonymous = TestCards.parseBase64(new PSAssertionFactory().createAssertion()).getDocumentElement();
		TestCards.assertSigned(anonymous, cardKey);
		assertEquals("899700001", first(anonymous, SAML, "NameID").getTextContent());
		assertEquals(0, count(anonymous, SAML, "Attribute"));
		// Only checks that the boolean overload yields decodable XML; its content is not asserted.
		TestCards.parseBase64(new PSAssertionFactory().createAssertion("app", false));
	}

	@Test
	void psAssertionRefusesACardThatIsNotTheCallers() {
		// 899700002 differs from the card's CN, so the factory must refuse, with the TOOLS_ASS_001
		// label as the message.
		AssertionException e = assertThrows(AssertionException.class, () -> new PSAssertionFactory().createAssertion("app", "899700002"));
		assertEquals(AssertionException.getErrorLabel("TOOLS_ASS_001"), e.getMessage());
	}

	@Test
	void tsnResponseIsSignedByTheCardOfTheUser() throws Exception {
		Element response = TestCards.parseBase64(new TSNAssertionFactory().create("899700001")).getDocumentElement();

		assertEquals(PROTOCOL, response.getNamespaceURI());
		assertEquals("Response", response.getLocalName());
		TestCards.assertSigned(response, cardKey);
		Element nameId = first(response, SAML, "NameID");
		assertEquals("CPS", nameId.getAttribute("NameQualifier"));
		assertEquals("899700001", nameId.getTextContent());
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI", first(response, SAML, "AuthnContextClassRef").getTextContent());
		TestCards.parseBase64(new TSNAssertionFactory().create());
	}

	@Test
	void tsnResponseRefusesAnotherUser() {
		AssertionException e = assertThrows(AssertionException.class, () -> new TSNAssertionFactory().create("899700002"));
		assertEquals("TOOLS_ASS_001", e.getCode());
	}

	@Test
	void noCardEndsInAnAssertionException() {
		// Calling removeCard directly clears what insertCard set. The two factories then fail with
		// different codes: TOOLS_ASS_000 for the PS assertion and TOOLS_ASS_004 for the TSN
		// Response.
		removeCard();
		assertEquals("TOOLS_ASS_000", assertThrows(AssertionException.class, () -> new PSAssertionFactory().createAssertion()).getCode());
		assertEquals("TOOLS_ASS_004", assertThrows(AssertionException.class, () -> new TSNAssertionFactory().create()).getCode());
	}
}
