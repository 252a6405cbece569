package com.raltafen.clm.tools.assertion;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Elément SignedInfo d'une signature XML-DSig, écrit en texte pour être inséré dans l'élément
 * Signature qu'assemble {@link AssertionSignature}.
 */
public class AssertionSignedInfo {

	private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

	/**
	 * Built once here, so get and getC14n both read the same text. The id goes after "#" in the
	 * Reference URI and must equal the ID attribute of the signed assertion.
	 */
	private final String signedInfo;

	/**
	 * @param doc le document à signer, dont le digest est déjà calculé
	 * @param id l'identifiant de l'assertion référencée
	 * @param signatureAlgorithm l'algorithme de signature
	 * @param digestAlgorithm l'algorithme de digest
	 * @param digestValue le digest du document
	 */
	public AssertionSignedInfo(String doc, String id, String signatureAlgorithm, String digestAlgorithm, byte[] digestValue) {
		// Mêmes transformations que AssertionSigner : enveloped-signature puis c14n exclusive.
		signedInfo = "<SignedInfo>"
				+ "<CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"></CanonicalizationMethod>"
				+ "<SignatureMethod Algorithm=\"" + signatureAlgorithm + "\"></SignatureMethod>"
				+ "<Reference URI=\"#" + id + "\"><Transforms>"
				+ "<Transform Algorithm=\"" + DSIG_NS + "enveloped-signature\"></Transform>"
				+ "<Transform Algorithm=\"" + EXC_C14N + "\"></Transform></Transforms>"
				+ "<DigestMethod Algorithm=\"" + digestAlgorithm + "\"></DigestMethod>"
				+ "<DigestValue>" + Base64.getEncoder().encodeToString(digestValue) + "</DigestValue>"
				+ "</Reference></SignedInfo>";
	}

	/**
	 * @return le SignedInfo tel qu'il est inséré dans l'élément Signature
	 */
	public String get() {
		return signedInfo;
	}

	/**
	 * @return la forme canonique exclusive du SignedInfo placé dans l'élément Signature, le texte
	 *         que signe la carte
	 * @throws AssertionException Exception levée si la canonicalisation échoue
	 */
	public String getC14n() throws AssertionException {
		try {
			// Canonicalizer.getInstance needs the library to be initialised first.
			Init.init();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// The SignedInfo is wrapped in a Signature that carries the DSig default namespace, so
			// it canonicalises as it will sit in the final Signature. Parsed alone, it would have
			// no namespace and give other bytes.
			Document signature = dbf.newDocumentBuilder().parse(
					new InputSource(new StringReader("<Signature xmlns=\"" + DSIG_NS + "\">" + signedInfo + "</Signature>")));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS)
					.canonicalizeSubtree(signature.getDocumentElement().getFirstChild(), out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any parse or canonicalisation failure becomes TOOLS_ASS_005, with the cause's
			// message as its argument.
			throw new AssertionException("TOOLS_ASS_005", e, e.getMessage());
		}
	}
}
