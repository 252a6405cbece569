/*
 * Checks the unsigned assertions built by VitaleAssertionFactory and ApCVAssertionFactory. It
 * covers the namespace, the Issuer, the NameID qualifiers, the left zero padding of the card
 * serial to twelve digits, and which attributes appear.
 */
package com.raltafen.clm.tools.assertion;

import static com.raltafen.clm.tools.assertion.TestCards.SAML;
import static com.raltafen.clm.tools.assertion.TestCards.count;
import static com.raltafen.clm.tools.assertion.TestCards.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class VitaleAssertionFactoryTest {

	@Test
	void vitaleAssertionPadsSerialAndCarriesNirAndBirthdate() throws Exception {
		// The serial 12345 is expected padded to twelve characters, 000000012345, while a
		// thirteen-digit serial stays as given.
		Element assertion = (Element) new VitaleAssertionFactory().createAssertion("idCard", "12345", "1800175123456", "1980-05-12");

		assertEquals(SAML, assertion.getNamespaceURI());
		assertEquals("Assertion", assertion.getLocalName());
		assertFalse(assertion.getAttribute("ID").isEmpty());
		assertEquals("idCard", first(assertion, SAML, "Issuer").getTextContent());
		Element nameId = first(assertion, SAML, "NameID");
		assertEquals("VITALE", nameId.getAttribute("NameQualifier"));
		assertFalse(nameId.hasAttribute("SPNameQualifier"));
		assertEquals("000000012345", nameId.getTextContent());
		assertEquals(2, count(assertion, SAML, "Attribute"));
		assertEquals("NIR", first(assertion, SAML, "Attribute").getAttribute("Name"));
		// Attributes are expected in the order NIR then birth date, so the second Attribute is
		// read as the NIR's next sibling. This relies on there being no whitespace text between
		// them.
		assertEquals("1980-05-12", ((Element) first(assertion, SAML, "Attribute").getNextSibling()).getTextContent());
	}

	@Test
	void vitaleAssertionWithoutNirNorBirthdateHasNoAttributeStatement() throws Exception {
		Element assertion = (Element) new VitaleAssertionFactory().createAssertion("idCard", "1234567890123", null, null);

		assertEquals("1234567890123", first(assertion, SAML, "NameID").getTextContent());
		// With both NIR and birth date null, no AttributeStatement is expected at all, not even an
		// empty one.
		assertEquals(0, count(assertion, SAML, "AttributeStatement"));
	}

	@Test
	void apCVAssertionCarriesTokenAndOnlyTheGivenAttributes() throws Exception {
		// ApCV takes a token as its third argument. With a null NIR, only the token and the
		// DateNai attribute are expected, and the serial 42 pads to 000000000042.
		Element assertion = (Element) new ApCVAssertionFactory().createAssertion("idCard", "42", "token-1", null, "1980-05-12");

		Element nameId = first(assertion, SAML, "NameID");
		assertEquals("VITALE", nameId.getAttribute("NameQualifier"));
		assertEquals("ApCV", nameId.getAttribute("SPNameQualifier"));
		assertEquals("000000000042", nameId.getTextContent());
		assertEquals(2, count(assertion, SAML, "Attribute"));
		Element token = first(assertion, SAML, "Attribute");
		assertEquals("ApCVToken", token.getAttribute("Name"));
		assertEquals("token-1", token.getTextContent());
		assertEquals("DateNai", ((Element) token.getNextSibling()).getAttribute("Name"));
	}
}
