package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AttributeStatementType;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.w3c.dom.Document;

/**
 * Cette classe permet de gérer les assertions SAML pour l'authentification aux PS.
 * Elle apporte les outils pour créer et signer ces assertions.
 * 
 * Elle fait usage de CryptoLib.
 * */
public class PSAssertionFactory extends AbstractAssertionFactory {

    /** Logger. */
    private static Logger logger = LogManager.getLogger(PSAssertionFactory.class);

    /** Constructor.
     * @throws AssertionException  AssertionException */
    public PSAssertionFactory() throws AssertionException {
        // All state comes from the parent constructor, so any AssertionException it raises reaches
        // the caller unchanged.
        super();
    }

    /**
     * Créer une assertion signée par la CPS.
     * @return l'assertion signée en base64
     * @throws AssertionException AssertionException
     */
    public String createAssertion() throws AssertionException {
        // Without an application id or an expected CPS id, the assertion carries no SyncAppId
        // attribute and the certificate CN is not compared with a caller value.
        return createAssertion(null, null, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
    }

    /**
     * Créer une assertion signée par la CPS.
     * 
     * @param syncAppId : synchronized app id
     * @param cpsId : CPS id
     * @return l'assertion signée en base64
     * @throws AssertionException AssertionException 
     */
    public String createAssertion(String syncAppId, String cpsId) throws AssertionException {
        // Every exception, checked or runtime, is logged with its stack trace and rethrown as an
        // AssertionException that keeps only the message, not the cause.
        try {
            return createAssertion(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new AssertionException(e.getMessage());
        }
    }

    /**
     * Créer une assertion signée par la CPS.
     * 
     * @param syncAppId        syncAppId
     * @param displayAllErrors selects the DISPLAY_ALL_ERRORS mode if true, DISPLAY_UNSIGNED_ERRORS otherwise
     * @return l'assertion signée en base64
     * @throws AssertionException AssertionException 
     */
    public String createAssertion(String syncAppId, boolean displayAllErrors) throws AssertionException {
        return createAssertion(syncAppId, null, displayAllErrors);
    }

    /**
     * Maps the boolean to a CryptoLibWrapper mode: true gives DISPLAY_ALL_ERRORS, false gives
     * DISPLAY_UNSIGNED_ERRORS.
     */
    private String createAssertion(String syncAppId, String cpsId, boolean displayAllErrors)
            throws AssertionException {

        if (displayAllErrors) {
            return createAssertion(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
        } else {

            return createAssertion(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_UNSIGNED_ERRORS);
        }
    }

    /**
     * The certificate and the private key both come from CryptoLibWrapper, so the key that signs
     * belongs to the same card as the certificate whose CN becomes the subject.
     */
    private String createAssertion(String syncAppId, String cpsId, CryptoLibWrapper.Mode mode)
            throws AssertionException {
        try {
            logger.debug("syncAppId : " + syncAppId);

            // récupérer les infos CPS et signer l'assertion
            X509Certificate signatureCertificate = CryptoLibWrapper.getSignatureCertificate();
            PrivateKey signaturePrivateKey = CryptoLibWrapper.getSignaturePrivateKey();

            // extraire le common name commonName= CPS_${cps-id}
            LdapName ln = new LdapName(signatureCertificate.getSubjectDN().getName());
            // Only the first RDN of type CN found by the loop is kept. If the subject has no CN,
            // cn stays null and the check below rejects it.
            String cn = null;
            for (Rdn rdn : ln.getRdns()) {

                if (rdn.getType().equalsIgnoreCase("CN")) {
                    cn = (String) rdn.getValue();
                    break;
                }
            }

            // vérifier, le cas échéant, que ce common name est bien celui de l'appelant
            if (StringUtils.isNotEmpty(cpsId) && !cpsId.equals(cn)) {
                throw new AssertionException("TOOLS_ASS_001");
            }

            // vérifier que cpsId est bien renseigné dans tous les cas
            if (cn == null) {
                throw new AssertionException("TOOLS_ASS_001");
            }

            // créer l'assertion
            SAMLData assertion = createAssertion(
                signatureCertificate,
                signaturePrivateKey,
                syncAppId,
                cn
                );

            // The PS path serialises through assertionToString, while the client path below
            // inlines its own transformer and Base64 encoding.
            return assertionToString(assertion.getAssertionPS());

        } catch (TransformerException e) {
            // Transformer, crypto-library and DN parsing failures are all reported under the
            // generic code TOOLS_ASS_000, with the cause attached.
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        } catch (CryptoLibException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        } catch (InvalidNameException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        }
    }

    /**
     * créer une assertion signée par une CPX d'un client interne.
     * @param syncAppId : synchronized app id
     * @param clientId : client id
     * @return l'assertion client signée en base64
     * @throws AssertionException  AssertionException
     */
    public String createAssertionClient(String syncAppId, String clientId) throws AssertionException {
        // Key material is read from the standard javax.net.ssl system properties plus two custom
        // ones: privateKeyPassword and key.alias. If any of them is unset, a NullPointerException
        // escapes these catch clauses.
        try {
            logger.debug("syncAppId : " + syncAppId);

            InputStream keyStoreIn = new FileInputStream(new File(System.getProperty("javax.net.ssl.keyStore")));

            // The keystore type is the JVM default, so the file named by javax.net.ssl.keyStore
            // must be in that format.
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                keystore.load(keyStoreIn, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
            } finally {
                keyStoreIn.close();
            }
            KeyStore.PasswordProtection keyPassParam = new KeyStore.PasswordProtection(System
                    .getProperty("javax.net.ssl.privateKeyPassword").toCharArray());

            // The cast assumes that the entry under the alias holds a private key. A missing alias
            // returns null, and the next line then fails.
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keystore
                    .getEntry(System.getProperty("javax.net.ssl.key.alias"), keyPassParam);

            PrivateKey pk = pkEntry.getPrivateKey();
            X509Certificate certificate = (X509Certificate) pkEntry.getCertificate();
            X500Principal principal = certificate.getSubjectX500Principal();
            X500Name x500name = new X500Name(principal.getName());
            // Index 0 takes the first CN attribute. A subject without a CN throws
            // ArrayIndexOutOfBoundsException, which is not mapped to an AssertionException here.
            RDN rCn = x500name.getRDNs(BCStyle.CN)[0];

            // valueToString renders the ASN.1 value in RFC 4514 string form, so special characters
            // in the CN come back escaped.
            String cn = IETFUtils.valueToString(rCn.getFirst().getValue());

            // vérifier, le cas échéant, que ce common name est bien celui de l'appelant
            if (StringUtils.isNotEmpty(clientId) && !cn.equals(clientId)) {
                throw new AssertionException("TOOLS_ASS_002");
            }
            
            SAMLData assertion = createAssertionClient(
                certificate,
                pk,
                cn,
                syncAppId,
                clientId
                );
            
            // The XML declaration is omitted, so the Base64 text encodes only the assertion
            // element.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(assertion.getAssertionPS()), new StreamResult(writer));
            String output = writer.getBuffer().toString();
            
            // The XML is encoded as UTF-8 before Base64. The Base64 output is ASCII, so decoding
            // it as UTF-8 is lossless.
            return new String(Base64.getEncoder().encode(output.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        } catch (TransformerException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        } catch (FileNotFoundException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        } catch (CertificateException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        } catch (IOException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        } catch (KeyStoreException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        } catch (UnrecoverableEntryException e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        }
    }

    /**
     * créer une assertion signée par une CPX d'un client interne. 
     * @param cert cert
     * @param pk pk
     * @param cn cn
     * @param syncAppId syncAppId
     * @param client client
     * @return SAMLData
     * @throws AssertionException AssertionException
     */
    public SAMLData createAssertionClient(X509Certificate cert, PrivateKey pk, String cn, String syncAppId, String client) throws AssertionException {
        
        // Any failure in building, marshalling or signing is wrapped as TOOLS_ASS_000 with its
        // cause.
        try {
            long t1 = System.currentTimeMillis();

            // créer l'assertion
            AssertionType assertionType = initAssertionType();

            // fixer l'émetteur de l'assertion
            assertionType.setIssuer(getIssuer(cert.getIssuerDN().getName(),
                "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"));

            // ajouter un noeud Subject
            SubjectType subject = getSubject(
                "Software",
                null,
                cn
                );
            // The subject type is fixed to "Software" and the name is the certificate CN. The
            // client parameter is not placed in the assertion.
            assertionType.setSubject(subject);

            // ajouter un noeud AttributeStatement, le cas échéant
            if (StringUtils.isNotEmpty(syncAppId)) {
                AttributeStatementType attributeStatement = new AttributeStatementType();
                attributeStatement.getAttributeOrEncryptedAttribute()
                        .add(getAttribute("SynAppId", syncAppId));
                assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(attributeStatement);
            }

            // signer l'assertion
            Document doc = marshall(assertionType);
            
            // A new signer is installed on each call, which replaces any signer the factory held
            // before. Later calls to the CPS path then use this one too.
            setAssertionSigner(new AssertionSigner()); 
            
            // Signing must follow marshalling because the signature is computed over the DOM
            // element referenced by the assertion ID.
            getAssertionSigner().signAssertion(
                cert,
                pk,
                assertionType.getID(),
                doc.getDocumentElement(),
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"
            );  
            
            // timer
            long t2 = System.currentTimeMillis();
            logger.debug("assertion creation took " + (t2 - t1) + "ms");
            // renvoyer l'assertion, la date et l'émetteur de l'assertion
            SAMLData samlData = new SAMLData();
            // The first child of the signed document is returned. This is the assertion element,
            // with the signature inserted by signAssertion.
            samlData.setAssertionPS(doc.getFirstChild());
            samlData.setAssertionPSDate(assertionType.getIssueInstant().toGregorianCalendar());
            samlData.setAssertionPSIssuer(assertionType.getIssuer().getValue());
            return samlData;
            
        } catch (Exception e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        }
    }

    /**
     * Créer une assertion signée par la CPS.
     * 
     * @param signatureCertificate signatureCertificate
     * @param signaturePrivateKey signaturePrivateKey
     * @param syncAppId synchAppId
     * @param cpsId cpdId
     * @return SAMLData
     * @throws AssertionException AssertionException
     */
    public SAMLData createAssertion(
        X509Certificate signatureCertificate,
        PrivateKey signaturePrivateKey,
        String syncAppId,
        String cpsId
        ) throws AssertionException {

        // ajouter l'attribut SyncAppId, le cas échéant
        Map<String, String> attributes = new HashMap<String, String>();

        // An empty or null syncAppId adds no attribute, so the map passed on may be empty.
        if (StringUtils.isNotEmpty(syncAppId)) {
            attributes.put("SyncAppId", syncAppId);
        }

        return createAssertion(signatureCertificate, signaturePrivateKey, cpsId, attributes);
    }    
    
    
    /**
     * Créer une assertion signée par la CPS (détermine le type de CP vers lequel pointe son CPS).
     * @param signatureCertificate : signing certificate
     * @param signaturePrivateKey : signing private keu
     * @param cpsId : CPS id
     * @param attributes : attributes
     * @return SAMLData : return assertion that have been created (XML and additional metadata)
     * @throws AssertionException AssertionException
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public SAMLData createAssertion(
        X509Certificate signatureCertificate,
        Key signaturePrivateKey,
        String cpsId,
        Map<String, String> attributes
        ) throws AssertionException {
        try {
            long t1 = System.currentTimeMillis();

            // créer l'assertion
            AssertionType assertionType = initAssertionType();

            // fixer l'émetteur de l'assertion
            assertionType.setIssuer(getIssuer(signatureCertificate.getSubjectDN().toString(),
                "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"));

            // extraire l'extension gipCardType de la CPS
            String gipCardType = null;
            // The card type is read from a certificate extension. Only a value exactly 5 bytes
            // long is interpreted, and its last byte selects the type.
            byte[] bytes = signatureCertificate.getExtensionValue("1.2.250.1.71.1.2.2");
            // A missing extension is normal and only logged at debug level. A wrong length is
            // logged as an error. In both cases the assertion is still built, without a Subject.
            if (bytes == null || bytes.length == 0) {
                logger.debug("Ext GipCardType non trouvé");
            } else if (bytes.length != 5) {
                logger.error("Ext GipCardType invalide");
            } else {
                switch(bytes[4]) {
                case 0x00 : gipCardType = "CPS";    break;
                case 0x01 : gipCardType = "CPF";    break;
                case 0x02 : gipCardType = "CDE-CPE";    break;
                case 0x03 : gipCardType = "CPA";    break;
                // An unknown type byte leaves gipCardType null, so no Subject node is added, but
                // signing still proceeds.
                default :
                    logger.error("GipCardType inconnu " + bytes[4]);
                    gipCardType = null;
                    break;
                }

                if (gipCardType != null) {
                    // ajouter un noeud Subject
                    SubjectType subject = getSubject(
                        gipCardType,
                        null,
                        cpsId
                        );
                    assertionType.setSubject(subject);
                }
            }

            // ajouter un noeud AttributeStatement, le cas échéant
            if (attributes != null) {
                // Each map entry gets its own AttributeStatement instead of sharing one. A HashMap
                // gives no ordering guarantee, so the statement order may vary between runs.
                for (String key : attributes.keySet()) {
                    String value = attributes.get(key);
                    AttributeStatementType attributeStatement = new AttributeStatementType();
                    attributeStatement.getAttributeOrEncryptedAttribute().add(getAttribute(key, value));
                    assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(attributeStatement);
                }
            }

            // marshall de l'assertion
            Document doc = marshall(assertionType);

            // signer l'assertion
            getAssertionSigner().signAssertion(
                signatureCertificate,
                signaturePrivateKey,
                assertionType.getID(),
                doc.getDocumentElement(),
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"
                );

            // timer
            long t2 = System.currentTimeMillis();
            logger.debug("assertion created in " + (t2 - t1) + "ms");

            // renvoyer l'assertion, la date et l'émetteur de l'assertion
            SAMLData samlData = new SAMLData();
            samlData.setAssertionPS(doc.getFirstChild());
            samlData.setAssertionPSDate(assertionType.getIssueInstant().toGregorianCalendar());
            samlData.setAssertionPSIssuer(assertionType.getIssuer().getValue());
            return samlData;
            
        } catch (Exception e) {
            throw new AssertionException("TOOLS_ASS_000", e, e.getMessage());
        }
    }
}
