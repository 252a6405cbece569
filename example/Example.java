/*
 * Loads a PKCS#12 key store from the path and password given as arguments. It builds an unsigned
 * Vitale assertion, then a PS assertion signed with the key entry under the given alias, and
 * prints both as XML. The same password opens both the store and the key entry, so a store whose
 * key has its own password would fail at getEntry.
 */
import com.raltafen.clm.tools.assertion.PSAssertionFactory;
import com.raltafen.clm.tools.assertion.VitaleAssertionFactory;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Exemple d'appelant : une assertion Vitale, puis une assertion PS signée avec la clé d'un magasin
 * PKCS#12. Arguments : fichier du magasin, mot de passe, alias de la clé.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, args[1].toCharArray());
		}
		// The cast needs the alias to name a private key entry. An unknown alias gives null, which
		// fails at the first use of entry below.
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(args[2],
				new KeyStore.PasswordProtection(args[1].toCharArray()));

		Node vitale = new VitaleAssertionFactory().createAssertion("idCard", "12345", "1800175123456", "1980-05-12");
		System.out.println("Assertion Vitale :\n" + toXml(vitale) + "\n");

		SAMLData ps = new PSAssertionFactory().createAssertion((X509Certificate) entry.getCertificate(), entry.getPrivateKey(),
				"example-app", "899700001");
		System.out.println("Assertion PS signée par " + ps.getAssertionPSIssuer() + " le " + ps.getAssertionPSDate().toZonedDateTime()
				+ " :\n" + toXml(ps.getAssertionPS()));
	}

	/**
	 * Serialises any DOM node with the identity transformer and leaves out the XML declaration, so
	 * each printed block starts at the element itself.
	 */
	private static String toXml(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}
}
