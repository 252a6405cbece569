/*
 * Adds an enveloped XML digital signature to a marshalled SAML assertion element, using the Java
 * XML Digital Signature API. The constructor sets up a JAXB marshaller with a "saml" prefix
 * mapping and a namespace-aware DocumentBuilderFactory. signAssertion picks a signature provider,
 * builds a SignedInfo that refers to the assertion by its ID, adds the certificate as X509Data,
 * and writes the signature into the given element in place. Callers must pass an element that
 * already sits in a DOM document, whose ID attribute matches id and which contains a NameID.
 */
package com.raltafen.clm.tools.assertion;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AssertionSigner {

	private static Logger logger = LogManager.getLogger(AssertionSigner.class);
	private Marshaller marshaller;
	private DocumentBuilderFactory dbf;
	private static final String JDK_SIGNATURE_FACTORY_PROVIDER_CLASS = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
	private static final String APACHE_SIGNATURE_FACTORY_PROVIDER_CLASS = "org.apache.xml.dsig.internal.dom.XMLDSigRI";
	private static final String APACHE_JCP_SIGNATURE_FACTORY_PROVIDER_CLASS = "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI";

	public AssertionSigner() throws AssertionException {
		  super();
		  
	      try 
	      { 
	         JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
	         marshaller = jc.createMarshaller();
	         // The SAML assertion namespace is written with the "saml" prefix; any other namespace
	         // keeps the prefix JAXB suggests.
	         NamespacePrefixMapper mapper = new NamespacePrefixMapper() { 

	            public String getPreferredPrefix(String namespaceUri, 
	            String suggestion, 
	            boolean requirePrefix) {
	            	if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(namespaceUri)) {
	            		return "saml";
	            	}
	            	return suggestion; 
	            }
	         };

	         marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper",mapper); 
	         dbf = DocumentBuilderFactory.newInstance(); 
	         dbf.setNamespaceAware(true);
	         dbf.setExpandEntityReferences(false);

	      } catch (PropertyException e) { 
	    	  // PropertyException is a subclass of JAXBException, so both catches wrap the failure
	    	  // under the same code, TOOLS_ASS_000.
	    	  throw new AssertionException("TOOLS_ASS_000", e, e.getMessage()); 
	      } catch (JAXBException e) { 
	    	  throw new AssertionException("TOOLS_ASS_000", e, e.getMessage()); 
	      } 
		
	}
	

	private static final String VITALE_NS = "http://www.sesam-vitale.fr/xmldsig/2011/12/vitale";

	
	/**
	 * If the system property jsr105Provider is set, it replaces the given class name on every
	 * attempt. The method returns null instead of throwing, so the caller can try the next
	 * candidate.
	 */
	private Provider getProvider(String providerClassName)
			  {
				String providerName = System.getProperty("jsr105Provider", providerClassName);
			    Provider provider = null;
			    try
			    {
			    	// Instantiates the provider through its public no-argument constructor, found
			    	// by reflection.
			    	provider = (Provider) Class.forName(providerName).getDeclaredConstructor().newInstance();  		      	      
			    	logger.debug(String.format("Provider loaded : %s", providerClassName));
			    }
			    catch (Throwable t)
			    {			    	
			    	// Any Throwable, including a missing class, is only logged, so a failed load
			    	// gives null.
			    	logger.error(String.format("Error loading %s", providerClassName));
			    }			    
			    return provider;
			  } 
	/**
	 * Signe l'assertion avec la clé privée et insère la signature dans l'élément assertion
	 * 
	 * @param signatureCertificate le certificat de signature
	 * @param signaturePrivateKey la clé de signature privée
	 * @param id l'identifiant de l'assertion référencée
	 * @param assertionElement l'élément assertion à signer
	 * @param algorithm l'algorithme de signature
	 * @throws AssertionException
	 */
	public void signAssertion(X509Certificate signatureCertificate, Key signaturePrivateKey, String id, Element assertionElement, String algorithm) throws AssertionException {
		try
		{
			// Candidates are tried in order, from the Apache JCP class to the Apache class to the
			// JDK class; the first one that loads is used.
			Provider provider = getProvider(APACHE_JCP_SIGNATURE_FACTORY_PROVIDER_CLASS);
			if (provider==null) {
				provider = getProvider(APACHE_SIGNATURE_FACTORY_PROVIDER_CLASS);
				if (provider==null) {
					provider = getProvider(JDK_SIGNATURE_FACTORY_PROVIDER_CLASS);
				}
			}
			logger.debug("provider : " + (null != provider ? provider.getInfo() : "null"));
			
			// If all three attempts fail, the default DOM factory of the platform is used.
			XMLSignatureFactory fac = provider == null ? XMLSignatureFactory.getInstance("DOM") : XMLSignatureFactory.getInstance("DOM", provider);
			
			List<Transform> transforms = new ArrayList<>();
			// The enveloped transform leaves the Signature element out of the digest. Without it,
			// inserting the signature would change the content it covers.
			transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			
			transforms.add(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
			// Create a Reference to the assertion identified by its ID,
			// with the SHA-256 digest algorithm and the enveloped and
			// exclusive canonicalization transforms.

			Reference ref = fac.newReference("#" + id, fac.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);

			// Create the SignedInfo.
			CanonicalizationMethod canoMethod = fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
			// The signature algorithm URI is passed in by the caller. A URI that the factory does
			// not know raises NoSuchAlgorithmException, which is wrapped below.
			SignatureMethod signMethod = fac.newSignatureMethod(algorithm, null);
			SignedInfo signedInfo = fac.newSignedInfo(canoMethod, signMethod, Collections.singletonList(ref));

			KeyInfoFactory keyInfoFactory = fac.getKeyInfoFactory();
			// Only the signing certificate is put into KeyInfo; no chain is added.
			X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(signatureCertificate));
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));

			logger.debug(keyInfo.getId());

			// Create a DOMSignContext with the private key; the signature is
			// placed in the assertion just before the element holding the NameID.
			NodeList nodeList = assertionElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
			// The first NameID in the SAML assertion namespace is used to find where the signature
			// goes.
			Element elNameID = (Element) nodeList.item(0);
			// Marks ID as an XML ID attribute, so the "#" + id reference can be resolved during
			// signing. Without this, dereferencing the reference fails.
			assertionElement.setIdAttribute("ID", true);
			// The signature becomes a child of the assertion, inserted just before the element
			// that holds the NameID (the Subject in the factory output).
			DOMSignContext signContext = new DOMSignContext(signaturePrivateKey, assertionElement, elNameID.getParentNode());
			// Create the XMLSignature (but don't sign it yet).
			XMLSignature sig = fac.newXMLSignature(signedInfo, keyInfo);
			// Marshal, generate (and sign) the enveloped signature.
			
			sig.sign(signContext);

			} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | DOMException | XMLSignatureException | MarshalException e) { 
				// Signing and DOM failures are wrapped under TOOLS_ASS_005, with the original
				// exception kept as the cause.
				throw new AssertionException("TOOLS_ASS_005", e, e.getMessage()); 
			} 
	}

}
