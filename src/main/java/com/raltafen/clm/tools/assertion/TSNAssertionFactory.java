/*
 * Builds a SAML 2.0 Response that wraps a single signed Assertion, serializes it to XML text and
 * returns that text Base64-encoded. The signing key, the certificate, the issuer name and the
 * subject either come from a smart card through CryptoLibWrapper or come from a keystore entry.
 * The constructor sets up, once, a JAXB marshaller with fixed namespace prefixes, a
 * DocumentBuilderFactory and an AssertionSigner, and every later call shares them. Each public
 * create method gathers its key material and passes it to makeAssertion. makeAssertion fills the
 * JAXB objects, turns them into a DOM through marshall, signs the Assertion element in place and
 * then writes the whole document out.
 */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AudienceRestrictionType;
import oasis.names.tc.saml._2_0.assertion.AuthnContextType;
import oasis.names.tc.saml._2_0.assertion.AuthnStatementType;
import oasis.names.tc.saml._2_0.assertion.ConditionsType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;
import oasis.names.tc.saml._2_0.assertion.ObjectFactory;
import oasis.names.tc.saml._2_0.assertion.SubjectConfirmationDataType;
import oasis.names.tc.saml._2_0.assertion.SubjectConfirmationType;
import oasis.names.tc.saml._2_0.assertion.SubjectType;
import oasis.names.tc.saml._2_0.protocol.ResponseType;
import oasis.names.tc.saml._2_0.protocol.StatusCodeType;
import oasis.names.tc.saml._2_0.protocol.StatusType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tools SAML Napi.
 */
public class TSNAssertionFactory {

	/** logger */
	private static Logger logger = LogManager.getLogger(TSNAssertionFactory.class);

	/** marshaller XML */
	private Marshaller marshaller;

	/** dbf */
	private DocumentBuilderFactory dbf;

	/** factory */
	private ObjectFactory oasisFactory = new ObjectFactory();

	/** assertionSigner */
	private AssertionSigner assertionSigner;

	/**
	 * Instantiates a new TSN assertion factory.
	 * 
	 * @throws AssertionException
	 *           the assertion exception
	 */
	public TSNAssertionFactory() throws AssertionException {

		try {
			assertionSigner = new AssertionSigner();

			// The context is built from the protocol package alone. The assertion classes reach it
			// as types that ResponseType refers to. The marshaller created here is reused by every
			// later marshall call.
			JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.protocol");
			marshaller = jc.createMarshaller();
			// This writes an xsi:schemaLocation attribute whose value is the XMLSchema-instance
			// namespace URI.
			marshaller.setProperty("jaxb.schemaLocation", "http://www.w3.org/2001/XMLSchema-instance");
			marshaller.setProperty("jaxb.formatted.output", true);

			// The mapper fixes the prefixes for the SAML assertion, SAML protocol, XML signature,
			// XML encryption and XML Schema namespaces. Any other namespace keeps whatever prefix
			// JAXB suggests.
			NamespacePrefixMapper mapper = new NamespacePrefixMapper() {
				@Override
				public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
					if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(namespaceUri)) {
						return "saml2";
					} else if ("urn:oasis:names:tc:SAML:2.0:protocol".equals(namespaceUri)) {
						return "samlp";
					} else if ("http://www.w3.org/2000/09/xmldsig#".equals(namespaceUri)) {
						return "ds";
					} else if ("http://www.w3.org/2001/04/xmlenc#".equals(namespaceUri)) {
						return "enc";
					} else if ("http://www.w3.org/2001/XMLSchema".equals(namespaceUri)) {
						return "xs";
					} else {
						return suggestion;
					}
				}
			};

			// The property name belongs to the JAXB reference implementation, which is where
			// NamespacePrefixMapper comes from, so this setting relies on that marshaller being
			// the one in use.
			marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", mapper);

			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setExpandEntityReferences(false);
		} catch (PropertyException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (JAXBException e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		} catch (Throwable trc) {
			logger.error(trc.getMessage(), trc);
		}
	}

	/**
	 * Creates a signed assertion from the CPS card.
	 */
	public String create() throws AssertionException {
		// A null userId makes StringUtils.isNotEmpty false in the overload, so the check that the
		// card belongs to a given user is skipped.
		return this.create(null);
	}

	/**
	 * Creates a signed assertion from the CPS card, checking that the card belongs to the given user if one is given.
	 */
	public String create(String userId) throws AssertionException {

		logger.debug("TSNAssertionFactory(). userId = " + userId);

		try {
			long t1 = System.currentTimeMillis();

			// The card's national professional identifier becomes the subject value, and it is
			// also the value compared against userId.
			CPSCard card = CryptoLibWrapper.readCard();
			String cpsId = card.getInfosPS().getIdNatPS();
			// An exact, case-sensitive match is required. For example, userId "123" against card
			// "0123" throws TOOLS_ASS_001. None of the catch blocks below catch
			// AssertionException, so this error reaches the caller unchanged.
			if (StringUtils.isNotEmpty(userId) && !userId.equals(cpsId)) {
				throw new AssertionException("TOOLS_ASS_001");

			}

			// Both the certificate and the private key come from the card's signature slot through
			// the wrapper, so they belong to the card that was just read.
			X509Certificate signatureCertificate = CryptoLibWrapper.getSignatureCertificate();
			PrivateKey signaturePrivateKey = CryptoLibWrapper.getSignaturePrivateKey();

			// On this path the issuer is the whole subject DN in its toString form, while the
			// keystore path keeps only the CN value.
			String issuerValue = signatureCertificate.getSubjectDN().toString();

			NameIDType nameIDType = oasisFactory.createNameIDType();
			// gipCardType stays null when the extension is missing, has the wrong length or
			// carries an unknown code. In each of those cases nameIDType leaves this block with
			// neither value nor qualifier, and cpsId is not put into the subject.
			String gipCardType = null;
			// gip_card_type extension: the card type is held in the last of its 5 bytes
			byte[] bytes = signatureCertificate.getExtensionValue("1.2.250.1.71.1.2.2");
			// getExtensionValue returns the DER-encoded OCTET STRING wrapper, not the bare value.
			// That is why exactly 5 bytes are required before index 4 is read.
			if (bytes == null || bytes.length == 0) {
				logger.debug("Ext GipCardType non trouvé");
			} else if (bytes.length != 5) {
				logger.error("Ext GipCardType invalide");
			} else {
				// For example, bytes[4] == 2 gives "CDE-CPE", while a code of 7 falls to default,
				// is logged and leaves gipCardType null.
				switch (bytes[4]) {
				case 0:
					gipCardType = "CPS";
					break;
				case 1:
					gipCardType = "CPF";
					break;
				case 2:
					gipCardType = "CDE-CPE";
					break;
				case 3:
					gipCardType = "CPA";
					break;
				default:
					logger.error("GipCardType inconnu " + bytes[4]);
					gipCardType = null;
					break;
				}
				// The qualifier and the value are set together, so a NameID never holds one
				// without the other.
				if (gipCardType != null) {
					nameIDType.setNameQualifier(gipCardType);
					nameIDType.setValue(cpsId);
				}
			}

			// The card path always reports smartcard PKI, whatever card type was found.
			String authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI";

			String output =
			    makeAssertion(signaturePrivateKey, signatureCertificate, issuerValue, nameIDType, authnContextClassRef);
			// Base64 output is pure ASCII, so building the String from it as UTF-8 does not change
			// any character.
			String result = new String(Base64.getEncoder().encode(output.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

			long t2 = System.currentTimeMillis();
			logger.debug("assertion creation took " + (t2 - t1) + "ms");
			logger.debug(output);
			logger.debug(result);
			return result;
		} catch (DOMException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (CryptoLibException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (DatatypeConfigurationException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (JAXBException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (ParserConfigurationException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (TransformerException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Marshall.
	 * 
	 * @param responseType
	 *          the ResponseType
	 * @return the document
	 * @throws ParserConfigurationException
	 *           the parser configuration exception
	 * @throws JAXBException
	 *           the JAXB exception
	 */
	private Document marshall(ResponseType responseType) throws ParserConfigurationException, JAXBException {

		// ResponseType has no root element name of its own, so it is wrapped as a samlp:Response
		// JAXBElement before it can be marshalled as a document root.
		JAXBElement<ResponseType> jaxbObject =
		    new oasis.names.tc.saml._2_0.protocol.ObjectFactory().createResponse(responseType);

		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		doc.normalize();
		// Marshalling into the empty document makes samlp:Response its root element, with the
		// assertion as a descendant that makeAssertion can look up.
		marshaller.marshal(jaxbObject, doc);
		return doc;
	}

	/**
	 * Creates a signed assertion using a key and certificate from the given keystore.
	 */
	public String create(String jksFile, String jksPassword, String alias, String nameId,
	    TSNAssertionAuthentificationMode authentificationMode) throws AssertionException {

		try {
			long t1 = System.currentTimeMillis();

			// The classpath is tried first; only if no resource with that name exists is jksFile
			// read as a file path. The stream is closed once the keystore is loaded.
			InputStream keyStoreIn = this.getClass().getClassLoader().getResourceAsStream(jksFile);

			// A path that is neither a classpath resource nor an existing file raises
			// FileNotFoundException. That is an IOException, so it surfaces as TOOLS_ASS_004.
			if (keyStoreIn == null) {
				keyStoreIn = new FileInputStream(jksFile);
			} else {
				logger.debug("keystore : " + this.getClass().getClassLoader().getResource(jksFile));

			}
			// The keystore type is the JVM default, so the file must be in that format for load to
			// succeed.
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				// The finally block closes the stream whether or not loading succeeds, including
				// when the password is wrong.
				keystore.load(keyStoreIn, jksPassword.toCharArray());
			} finally {
				keyStoreIn.close();
			}
			// The store password doubles as the key password. An entry protected by a different
			// password throws UnrecoverableEntryException, which is wrapped as TOOLS_ASS_004.
			KeyStore.PasswordProtection keyPassParam = new KeyStore.PasswordProtection(jksPassword.toCharArray());
			// The alias must name a private key entry, because the result is cast to
			// PrivateKeyEntry.
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(alias, keyPassParam);

			PrivateKey pk = pkEntry.getPrivateKey();
			X509Certificate certificate = (X509Certificate) pkEntry.getCertificate();

			// RECUPERATION DE LA PARTIE ISSUER SUBJECT CN
			X500Principal principal = certificate.getSubjectX500Principal();
			X500Name x500name = new X500Name(principal.getName());
			// Only the first CN is kept. For example, a subject of "CN=Alpha,O=Beta" gives the
			// issuer value "Alpha".
			RDN rCn = x500name.getRDNs(BCStyle.CN)[0];

			String issuerValue = IETFUtils.valueToString(rCn.getFirst().getValue());

			NameIDType nameIDType = oasisFactory.createNameIDType();
			// The caller's nameId is used exactly as given and gets no NameQualifier, unlike on
			// the card path.
			nameIDType.setValue(nameId);

			// Method d'authentification
			String authnContextClassRef = "";
			// A null mode, or any mode not listed here, leaves authnContextClassRef as an empty
			// string, and that empty string is still written into the AuthnContext.
			if (TSNAssertionAuthentificationMode.LOGIN_PASSWORD.equals(authentificationMode)) {
				authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
			} else if (TSNAssertionAuthentificationMode.CERTIFICATE.equals(authentificationMode)) {
				authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:SoftwarePKI";
			} else if (TSNAssertionAuthentificationMode.CPS_CARD.equals(authentificationMode)) {
				authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI";
			}
			logger.debug("authnContextClassRef : " + authnContextClassRef);
			String output = makeAssertion(pk, certificate, issuerValue, nameIDType, authnContextClassRef);

			// The charset-name form of getBytes declares UnsupportedEncodingException, and that is
			// the only reason the catch below exists.
			String result = Base64.getEncoder().encodeToString(output.getBytes("UTF-8"));

			long t2 = System.currentTimeMillis();
			logger.debug("assertion creation took " + (t2 - t1) + "ms");
			logger.debug(output);
			logger.debug(result);
			return result;
		} catch (DOMException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (UnsupportedEncodingException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (DatatypeConfigurationException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (JAXBException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (ParserConfigurationException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (TransformerException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (KeyStoreException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (CertificateException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (IOException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		} catch (UnrecoverableEntryException e) {
			throw new AssertionException("TOOLS_ASS_004", e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Make assertion.
	 * 
	 * @param pk
	 *          the pk
	 * @param certificate
	 *          the certificate
	 * @param issuerValue
	 *          the issuer value
	 * @param nameIDType
	 *          the name id type
	 * @param authnContextClassRef
	 *          the authn context class ref
	 * @return the string
	 * @throws DatatypeConfigurationException
	 *           the datatype configuration exception
	 * @throws ParserConfigurationException
	 *           the parser configuration exception
	 * @throws JAXBException
	 *           the JAXB exception
	 * @throws AssertionException
	 *           the assertion exception
	 * @throws TransformerFactoryConfigurationError
	 *           the transformer factory configuration error
	 * @throws TransformerConfigurationException
	 *           the transformer configuration exception
	 * @throws TransformerException
	 *           the transformer exception
	 */
	private String makeAssertion(PrivateKey pk, X509Certificate certificate, String issuerValue, NameIDType nameIDType,
	    String authnContextClassRef) throws DatatypeConfigurationException, ParserConfigurationException, JAXBException,
	    AssertionException, TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {

		// Préparation de l'assertion
		AssertionType assertionType = oasisFactory.createAssertionType();

		// The "_" prefix makes the ID a valid XML ID, because a UUID string may begin with a digit
		// and an XML ID may not. The signer references the assertion by this ID.
		UUID uuid = UUID.randomUUID();
		String id = "_" + uuid.toString();
		assertionType.setID(id);
		assertionType.setIssueInstant(DateUtils.INSTANCE.currentXMLDateUTC());
		assertionType.setVersion("2.0");
		NameIDType issuer = oasisFactory.createNameIDType();
		// Both paths label the issuer as an X509 subject name, even though the keystore path
		// passes only a CN value.
		issuer.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
		issuer.setValue(issuerValue);
		assertionType.setIssuer(issuer);

		SubjectType subject = oasisFactory.createSubjectType();

		// The NameID is added to the subject before the confirmation, which follows the element
		// order the SAML subject schema expects.
		JAXBElement<NameIDType> nameID = oasisFactory.createNameID(nameIDType);
		subject.getContent().add(nameID);
		assertionType.setSubject(subject);

		SubjectConfirmationType subjectConfirmation = new SubjectConfirmationType();
		subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		subjectConfirmation.setSubjectConfirmationData(new SubjectConfirmationDataType());
		// For example, a call at 12:00 UTC gives startDate 11:50 and endDate 12:50. The same
		// endDate is later reused for the confirmation, the conditions and the session.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Validity starts 10 minutes in the past and ends one hour after that
		cal.add(Calendar.MINUTE, -10);
		XMLGregorianCalendar startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);

		cal.add(Calendar.HOUR, 1);
		XMLGregorianCalendar endDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);

		// The bearer confirmation expires at the same moment as the assertion conditions.
		subjectConfirmation.getSubjectConfirmationData().setNotOnOrAfter(endDate);
		subject.getContent().add(oasisFactory.createSubjectConfirmation(subjectConfirmation));

		assertionType.setConditions(new ConditionsType());
		assertionType.getConditions().setNotBefore(startDate);
		assertionType.getConditions().setNotOnOrAfter(endDate);
		assertionType.getConditions().getConditionOrAudienceRestrictionOrOneTimeUse().add(new AudienceRestrictionType());

		AuthnStatementType authnStatementType = new AuthnStatementType();
		// AuthnInstant is the start of the window, not the IssueInstant, so it lies ten minutes
		// before issue.
		authnStatementType.setAuthnInstant(startDate);
		// The session index is the assertion ID, so each assertion opens its own session.
		authnStatementType.setSessionIndex(assertionType.getID());
		// The session ends with the validity window.
		authnStatementType.setSessionNotOnOrAfter(endDate);
		authnStatementType.setAuthnContext(new AuthnContextType());

		authnStatementType.getAuthnContext().getContent()
		    .add(oasisFactory.createAuthnContextClassRef(authnContextClassRef));

		assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(authnStatementType);

		ResponseType responseType = new ResponseType();
		// The Response has an ID of its own, so the document holds no two elements with one ID.
		responseType.setID("_" + UUID.randomUUID().toString());
		// The Response holds exactly this one assertion. Lookup by tag after marshalling depends
		// on that.
		responseType.getAssertionOrEncryptedAssertion().add(assertionType);
		responseType.setIssuer(new NameIDType());

		responseType.setStatus(new StatusType());
		responseType.getStatus().setStatusCode(new StatusCodeType());
		responseType.getStatus().getStatusCode().setValue("urn:oasis:names:tc:SAML:2.0:status:Success");

		// The DOM is built before signing because the signature is computed over the marshalled
		// Assertion element, not over the JAXB objects.
		Document doc = marshall(responseType);

		// on peut pa utiliser le conteneur pour son signer, qui contient
		// d'autre noeud non signé
		Node assertionNode = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);

		// item(0) is the only Assertion in the document. It is signed in place with RSA-SHA256,
		// and the signer is given the assertion ID as the reference target. Any change to this
		// element after signing would break the signature, so the DOM is only serialized from here
		// on.
		assertionSigner.signAssertion(certificate, pk, assertionType.getID(), (Element) assertionNode,
		    "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

		// The default transformer copies the DOM unchanged into text. The whole Response is
		// written, including the unsigned wrapper around the signed Assertion.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.getBuffer().toString();
	}
}
