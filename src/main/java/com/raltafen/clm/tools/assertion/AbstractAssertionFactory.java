package com.raltafen.clm.tools.assertion;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AttributeType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;
import oasis.names.tc.saml._2_0.assertion.ObjectFactory;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base for the assertion factories. Each instance builds its own SAML marshaller, document builder
 * factory and signer. Subclasses fill an AssertionType and pass it to marshall.
 */
public class AbstractAssertionFactory {

	private static Logger logger = LogManager.getLogger(AbstractAssertionFactory.class);
	private Marshaller marshaller;
	private DocumentBuilderFactory dbf;
	private ObjectFactory oasisFactory = new ObjectFactory();

	private AssertionSigner assertionSigner;

	/**
	 * @return the marshaller
	 */
	public Marshaller getM() {
		return marshaller;
	}

	/**
	 * @return the dbf
	 */
	public DocumentBuilderFactory getDbf() {
		return dbf;
	}

	public ObjectFactory getOasisFactory() {
		return oasisFactory;
	}

	public AssertionSigner getAssertionSigner() {
		return assertionSigner;
	}

	public void setAssertionSigner(AssertionSigner assertionSigner) {
		this.assertionSigner = assertionSigner;
	}

	/**
	 * Initialisation de la classe AbstractAssertionFactory qui permet de créer
	 * un marshaller SAML
	 * 
	 * @throws AssertionException Exception levée en cas d'erreur lors de la création du marshaller
	 */
	public AbstractAssertionFactory() throws AssertionException {
		super();
		try {
			// The signer builds its own JAXB context, so a failure there also surfaces from this
			// constructor as an AssertionException.
			assertionSigner = new AssertionSigner();
			JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
			marshaller = jc.createMarshaller();
			NamespacePrefixMapper mapper = new NamespacePrefixMapper() {

				@Override
				public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
					// Only the SAML 2.0 assertion namespace is forced to the "saml" prefix. Any
					// other namespace keeps the prefix JAXB suggests.
					if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(namespaceUri)) {
						return "saml";
					}
					return suggestion;
				}
			};

			// This property name belongs to the JAXB reference implementation. Another JAXB
			// provider rejects it with PropertyException, reported as TOOLS_ASS_000.
			marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", mapper);
			dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps element namespaces in the DOM, which the signer needs to
			// find NameID with getElementsByTagNameNS.
			dbf.setNamespaceAware(true);
			dbf.setExpandEntityReferences(false);

		} catch (PropertyException e) {
			throw new AssertionException("TOOLS_ASS_000", e, e.getMessage()); 
		} catch (JAXBException e) {
			throw new AssertionException("TOOLS_ASS_000", e, e.getMessage()); 
		}
	}

	/**
	 * Méthode permettant de convertir l'assertion en chaine de caractères
	 * @param node noeud xml de l'assertion
	 * @return l'assertion dans une chaine de caractères
	 * @throws TransformerFactoryConfigurationError Exception levée en cas d'erreur lors de la transformation
	 * @throws TransformerConfigurationException Exception levée en cas d'erreur de configuration
	 * @throws TransformerException Exception levée 
	 */
	protected static String assertionToString(Node node)
			throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		// Without the XML declaration, the output starts directly with the assertion element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		String output = writer.getBuffer().toString();
		logger.debug(output);
		// Returns Base64 of the UTF-8 bytes rather than the XML text. For example, "<a/>" becomes
		// "PGEvPg==".
		return new String(Base64.getEncoder().encode(output.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * Méthode permettant de marshaller l'asserion
	 * @param assertionType assertion non-marshallée
	 * @return le document contenant l'assertion
	 * @throws AssertionException Exception levée en cas d'erreur parsage de l'assertion
	 */
	protected Document marshall(AssertionType assertionType) throws AssertionException {
		Document doc;
		try {
			// The element wrapper supplies the root element name, which a bare AssertionType does
			// not carry.
			JAXBElement<AssertionType> assertion = oasisFactory.createAssertion(assertionType);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
			doc.normalize();
			marshaller.marshal(assertion, doc);
		} catch (Exception e) {
			throw new AssertionException("TOOLS_ASS_000", e, e.getMessage()); 
		}
		// The document's first child is the saml:Assertion element.
		return doc;

	}

	/**
	 * Crée une instance de classe {@link AssertionType} et l'initialise.
	 * Chaque assertion possède un identifiant unique
	 * 
	 * @return l'assertion complétée
	 */
	protected AssertionType initAssertionType() {
		AssertionType assertionType = getOasisFactory().createAssertionType();
		UUID uuid = UUID.randomUUID();
		// The leading underscore keeps the ID a valid XML NCName, because a UUID may start with a
		// digit.
		String id = "_" + uuid.toString();
		assertionType.setID(id);
		assertionType.setIssueInstant(DateUtils.INSTANCE.currentXMLDateUTC());
		assertionType.setVersion("2.0");
		return assertionType;
	}

	/**
	 * Définit l'émetteur
	 * @param value valeur de l'émetteur
	 * @param format format du NameID de l'émetteur (optionnel)
	 * @return l'émetteur
	 */
	protected NameIDType getIssuer(String value, String format) {
		NameIDType issuer = getOasisFactory().createNameIDType();
		// A null format leaves the Format attribute out of the output entirely.
		if (format != null) {
			issuer.setFormat(format);
		}
		issuer.setValue(value);

		return issuer;
	}

	/**
	 * Builds a Subject holding exactly one NameID. Null qualifiers are omitted, but the value is
	 * always set as given.
	 */
	protected SubjectType getSubject(String name, String spName, String value) {

		SubjectType subject = getOasisFactory().createSubjectType();

		NameIDType nameIDType = getOasisFactory().createNameIDType();

		if (name != null)
			nameIDType.setNameQualifier(name);
		if (spName != null)
			nameIDType.setSPNameQualifier(spName);

		nameIDType.setValue(value);

		JAXBElement<NameIDType> nameID = getOasisFactory().createNameID(nameIDType);

		subject.getContent().add(nameID);

		return subject;
	}

	/**
	 * Builds an Attribute with a single value and no NameFormat.
	 */
	protected AttributeType getAttribute(String name, String value) {

		AttributeType attribute = new AttributeType();

		attribute.setName(name);
		attribute.getAttributeValue().add(value);

		return attribute;
	}

}
