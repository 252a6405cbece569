/*
 * Helpers shared by the tests. keyStore creates a PKCS#12 store by running the JDK's keytool, and
 * entry reads its key back with the common password. parse and parseBase64 turn factory output
 * into a namespace-aware DOM, which first, count and assertSigned then inspect. All stores use the
 * one password and the alias key, which the tests rely on when they set system properties.
 */
package com.raltafen.clm.tools.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Key stores made with keytool for the tests, and reading back what the factories return.
 */
final class TestCards {

	static final String PASSWORD = "changeit";
	static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	private TestCards() {
	}

	/** A PKCS#12 key store holding one RSA key, alias "key", certificate CN=cn and the CPS gipCardType. */
	static File keyStore(File dir, String cn) throws Exception {
		File file = new File(dir, cn + ".p12");
		// keytool is taken from the running JDK's java.home, and inheritIO sends its output to the
		// test console.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
				"-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn + ",O=Test",
				"-ext", "1.2.250.1.71.1.2.2=0a0100").inheritIO().start();
		// A non-zero exit code fails the test here, before any caller tries to open a missing or
		// partial file.
		assertEquals(0, keytool.waitFor());
		return file;
	}

	static KeyStore.PrivateKeyEntry entry(File keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) ks.getEntry("key", new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups in first and count,
		// and for signature validation.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static Document parseBase64(String base64) throws Exception {
		return parse(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
	}

	static Element first(Element root, String ns, String name) {
		NodeList list = root.getElementsByTagNameNS(ns, name);
		// Returns null when no such element exists, so callers then fail with a
		// NullPointerException rather than an assertion message.
		return (Element) list.item(0);
	}

	static int count(Element root, String ns, String name) {
		return root.getElementsByTagNameNS(ns, name).getLength();
	}

	/** Checks the first signature under root with the public key, every element with an ID being registered. */
	static void assertSigned(Element root, PublicKey key) throws Exception {
		NodeList all = root.getElementsByTagName("*");
		// getElementsByTagName with * lists descendants only, hence the loop starts at -1 so that
		// root itself is included.
		for (int i = -1; i < all.getLength(); i++) {
			Element element = i < 0 ? root : (Element) all.item(i);
			if (element.hasAttribute("ID")) {
				// Marking ID attributes as XML IDs lets the validator resolve Reference URIs such
				// as #_a1; a plain parse does not know that SAML's ID attribute is an ID.
				element.setIdAttribute("ID", true);
			}
		}
		DOMValidateContext context = new DOMValidateContext(key, first(root, DSIG, "Signature"));
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		assertTrue(signature.validate(context));
	}
}
