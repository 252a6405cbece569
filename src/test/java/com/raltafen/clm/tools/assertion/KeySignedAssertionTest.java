/*
 * Tests several signing paths, each checked with TestCards.assertSigned against the certificate's
 * public key. These are the factory methods that sign with an explicit certificate and private
 * key, those that read a key from the JVM key store properties, and the TSN Response built from a
 * key store file. The deprecated SAMLAssertionFactory facade and AssertionSigner are also called
 * directly. One PKCS#12 store with CN client-1 is created once for the class, and its certificate
 * and key are shared by all tests. System properties set by a test are cleared after it, so later
 * tests start with no key store or card configured.
 */
package com.raltafen.clm.tools.assertion;

import static com.raltafen.clm.tools.assertion.TestCards.DSIG;
import static com.raltafen.clm.tools.assertion.TestCards.SAML;
import static com.raltafen.clm.tools.assertion.TestCards.count;
import static com.raltafen.clm.tools.assertion.TestCards.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * PS, internal client and TSN assertions signed with a given certificate and key.
 */
class KeySignedAssertionTest {

	@TempDir
	static File dir;

	private static File keyStore;
	private static X509Certificate cert;
	private static PrivateKey key;

	@BeforeAll
	static void makeKey() throws Exception {
		keyStore = TestCards.keyStore(dir, "client-1");
		KeyStore.PrivateKeyEntry entry = TestCards.entry(keyStore);
		cert = (X509Certificate) entry.getCertificate();
		key = entry.getPrivateKey();
	}

	/**
	 * Points the javax.net.ssl properties at the test store with alias key. The client factory
	 * methods that take no key are expected to sign with this entry.
	 */
	private static void useJvmKeyStore() {
		System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", TestCards.PASSWORD);
		System.setProperty("javax.net.ssl.privateKeyPassword", TestCards.PASSWORD);
		System.setProperty("javax.net.ssl.key.alias", "key");
	}

	@AfterEach
	void clearKeyStoreSettings() {
		System.clearProperty("cryptolib.card");
		System.clearProperty("cryptolib.pin");
		// Clears the four javax.net.ssl properties set by useJvmKeyStore, along with the card
		// properties that the facade test sets.
		for (String property : new String[] { "keyStore", "keyStorePassword", "privateKeyPassword", "key.alias" }) {
			System.clearProperty("javax.net.ssl." + property);
		}
	}

	@Test
	void psAssertionSignedWithTheGivenKey() throws Exception {
		SAMLData data = new PSAssertionFactory().createAssertion(cert, key, "app", "899700001");

		Element assertion = (Element) data.getAssertionPS();
		TestCards.assertSigned(assertion, cert.getPublicKey());
		assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", first(assertion, DSIG, "SignatureMethod").getAttribute("Algorithm"));
		Element nameId = first(assertion, SAML, "NameID");
		assertEquals("CPS", nameId.getAttribute("NameQualifier"));
		assertEquals("899700001", nameId.getTextContent());
		assertEquals("SyncAppId", first(assertion, SAML, "Attribute").getAttribute("Name"));
		assertEquals(first(assertion, SAML, "Issuer").getTextContent(), data.getAssertionPSIssuer());
		// The issuer returned in SAMLData must equal both the Issuer element and the text of the
		// certificate's subject DN.
		assertEquals(cert.getSubjectDN().toString(), data.getAssertionPSIssuer());
		assertNotNull(data.getAssertionPSDate());

		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("A", "1");
		attributes.put("B", "2");
		// For a map of two entries, the test expects two AttributeStatement elements and two
		// Attribute elements in all.
		assertion = (Element) new PSAssertionFactory().createAssertion(cert, key, "899700001", attributes).getAssertionPS();
		TestCards.assertSigned(assertion, cert.getPublicKey());
		assertEquals(2, count(assertion, SAML, "AttributeStatement"));
		assertEquals(2, count(assertion, SAML, "Attribute"));
	}

	@Test
	void clientAssertionSignedWithTheGivenKey() throws Exception {
		SAMLData data = new PSAssertionFactory().createAssertionClient(cert, key, "client-1", "app", "client-1");

		Element assertion = (Element) data.getAssertionPS();
		TestCards.assertSigned(assertion, cert.getPublicKey());
		Element nameId = first(assertion, SAML, "NameID");
		assertEquals("Software", nameId.getAttribute("NameQualifier"));
		assertEquals("client-1", nameId.getTextContent());
		assertEquals("SynAppId", first(assertion, SAML, "Attribute").getAttribute("Name"));
		assertEquals("app", first(assertion, SAML, "AttributeValue").getTextContent());
	}

	@Test
	void clientAssertionFromTheJvmKeyStoreSettings() throws Exception {
		useJvmKeyStore();

		Element assertion = TestCards.parseBase64(new PSAssertionFactory().createAssertionClient("app", "client-1")).getDocumentElement();
		TestCards.assertSigned(assertion, cert.getPublicKey());
		assertEquals("client-1", first(assertion, SAML, "NameID").getTextContent());

		// A requested client other than the key's CN, here client-2, is refused with TOOLS_ASS_002
		// whether or not an application id is given. A null client falls back to the CN from the
		// key store.
		AssertionException e = assertThrows(AssertionException.class, () -> new PSAssertionFactory().createAssertionClient("app", "client-2"));
		assertEquals("TOOLS_ASS_002", e.getCode());
		e = assertThrows(AssertionException.class, () -> new PSAssertionFactory().createAssertionClient(null, "client-2"));
		assertEquals("TOOLS_ASS_002", e.getCode());
		assertion = TestCards.parseBase64(new PSAssertionFactory().createAssertionClient("app", null)).getDocumentElement();
		assertEquals("client-1", first(assertion, SAML, "NameID").getTextContent());
	}

	@SuppressWarnings("deprecation")
	@Test
	void deprecatedFacadeReturnsWhatItsFactoriesReturn() throws Exception {
		SAMLAssertionFactory facade = new SAMLAssertionFactory();

		// Each facade call is checked against one marker of what the matching factory produces,
		// such as the padded NameID or the ApCV SPNameQualifier.
		assertEquals("000000012345", first((Element) facade.createAssertionVitale("idCard", "12345"), SAML, "NameID").getTextContent());
		assertEquals("NIR", first((Element) facade.createAssertionVitale("idCard", "12345", "1800175123456", null), SAML, "Attribute").getAttribute("Name"));
		assertEquals("ApCV", first((Element) facade.createAssertion("idCard", "1", "t"), SAML, "NameID").getAttribute("SPNameQualifier"));
		assertEquals(2, count((Element) facade.createAssertion("idCard", "1", "t", "nir", null), SAML, "Attribute"));
		Element ps = (Element) facade.createAssertionPS(cert, key, "app", "899700001").getAssertionPS();
		TestCards.assertSigned(ps, cert.getPublicKey());
		// The key is passed typed as Key, so the call binds to the overload that accepts a Key and
		// an attribute map.
		assertEquals(1, count((Element) facade.createAssertionPS(cert, (Key) key, "899700001", Map.of("A", "1")).getAssertionPS(), SAML, "AttributeStatement"));
		assertEquals("Software", first((Element) facade.createAssertionClient(cert, key, "client-1", null, "client-1").getAssertionPS(), SAML, "NameID").getAttribute("NameQualifier"));

		useJvmKeyStore();
		assertEquals("client-1", first(TestCards.parseBase64(facade.createAssertionClient("app", "client-1")).getDocumentElement(), SAML, "NameID").getTextContent());
		// The card properties point at the same store, so the PS methods that sign with a card are
		// also expected to verify against this certificate and to name client-1.
		System.setProperty("cryptolib.card", keyStore.getPath());
		System.setProperty("cryptolib.pin", TestCards.PASSWORD);
		for (String base64 : new String[] { facade.createAssertionPS(), facade.createAssertionPS("app", "client-1"), facade.createAssertionPS("app", true) }) {
			Element fromCard = TestCards.parseBase64(base64).getDocumentElement();
			TestCards.assertSigned(fromCard, cert.getPublicKey());
			assertEquals("client-1", first(fromCard, SAML, "NameID").getTextContent());
		}
	}

	@Test
	void tsnResponseFromAKeyStoreFile() throws Exception {
		// Indexed by enum ordinal, so this array must follow the order LOGIN_PASSWORD,
		// CERTIFICATE, CPS_CARD.
		String[] classRefs = { "Password", "SoftwarePKI", "SmartcardPKI" };
		for (TSNAssertionAuthentificationMode mode : TSNAssertionAuthentificationMode.values()) {
			// The store path, password and alias select the signing key. user-1 is expected back
			// as the NameID, and the Response comes back as Base64.
			String base64 = new TSNAssertionFactory().create(keyStore.getPath(), TestCards.PASSWORD, "key", "user-1", mode);
			Element response = TestCards.parseBase64(base64).getDocumentElement();

			Element assertion = first(response, SAML, "Assertion");
			// The Response and its inner Assertion each get their own ID. The signature checked is
			// the first one under the Response.
			assertNotEquals(response.getAttribute("ID"), assertion.getAttribute("ID"));
			TestCards.assertSigned(response, cert.getPublicKey());
			// The inner Issuer is the key's CN, client-1, not the user name that was given.
			assertEquals("client-1", first(assertion, SAML, "Issuer").getTextContent());
			assertEquals("user-1", first(assertion, SAML, "NameID").getTextContent());
			Element authn = first(assertion, SAML, "AuthnStatement");
			DatatypeFactory dates = DatatypeFactory.newInstance();
			assertTrue(dates.newXMLGregorianCalendar(authn.getAttribute("SessionNotOnOrAfter"))
					.compare(dates.newXMLGregorianCalendar(authn.getAttribute("AuthnInstant"))) > 0);
			assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:" + classRefs[mode.ordinal()],
					first(assertion, SAML, "AuthnContextClassRef").getTextContent());
		}
	}

	@Test
	void signerPlacesTheSignatureBeforeTheSubjectAndRefusesAnUnknownAlgorithm() throws Exception {
		// A fresh unsigned Vitale assertion supplies an ID and a Subject to sign against.
		Element assertion = (Element) new VitaleAssertionFactory().createAssertion("idCard", "12345", null, null);
		String id = assertion.getAttribute("ID");

		new AssertionSigner().signAssertion(cert, key, id, assertion, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		TestCards.assertSigned(assertion, cert.getPublicKey());
		assertEquals("Subject", first(assertion, DSIG, "Signature").getNextSibling().getLocalName());

		// The same assertion, already signed, is reused; the unknown algorithm URI makes the
		// signer fail with TOOLS_ASS_005.
		AssertionException e = assertThrows(AssertionException.class,
				() -> new AssertionSigner().signAssertion(cert, key, id, assertion, "urn:unknown:algorithm"));
		assertEquals("TOOLS_ASS_005", e.getCode());

		// No JSR 105 provider class can be loaded: the default factory signs
		System.setProperty("jsr105Provider", "no.such.Provider");
		try {
			Element other = (Element) new VitaleAssertionFactory().createAssertion("idCard", "12345", null, null);
			new AssertionSigner().signAssertion(cert, key, other.getAttribute("ID"), other, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
			TestCards.assertSigned(other, cert.getPublicKey());
		} finally {
			// Cleared in finally so that a failed check above cannot leave the bad provider name
			// set for later tests.
			System.clearProperty("jsr105Provider");
		}
	}
}
