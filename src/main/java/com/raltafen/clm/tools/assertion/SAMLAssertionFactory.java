package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Cette classe ne doit plus être utilisée.
 * Utiliser plutôt :
 * - AbstractAssertionFactory,
 * - PSAssertionFactory,
 * - VitaleAssertionFactory,
 * - ApCVAssertionFactory.
 * 
 * @deprecated Utiliser plutôt AbstractAssertionFactory
 * 
 */
@Deprecated
public class SAMLAssertionFactory {

    /** Logger. */
    private static Logger logger = LogManager.getLogger(SAMLAssertionFactory.class);

    /**
     * Constructeur.
     */
    public SAMLAssertionFactory() {
    }

    // /////////////////// Assertion PS /////////////////////////////
    /**
     * Créer une assertion signée par la CPS.
     * 
     * @return String : xml
     * @throws AssertionException AssertionException
     * @deprecated AbstractAssertionFactory
     */
    public String createAssertionPS() throws AssertionException {
        // Each delegating method builds a fresh PSAssertionFactory, so no signer or other state is
        // shared between calls through this class.
        return new PSAssertionFactory().createAssertion();
    }

    /**
     * Créer une assertion signée par la CPS.
     * 
     * @param syncAppId : synch
     * @param cpsId : id
     * @return String : xml
     * @throws AssertionException AssertionException
     * @deprecated AbstractAssertionFactory
     */
    public String createAssertionPS(String syncAppId, String cpsId) throws AssertionException {
        // Exceptions arrive already normalised: PSAssertionFactory logs them and rethrows with
        // only the message.
        return new PSAssertionFactory().createAssertion(syncAppId, cpsId);
    }

    /**
     * Créer une assertion signée par la CPS.
     * 
     * @param syncAppId        syncAppId
     * @param displayAllErrors selects the DISPLAY_ALL_ERRORS mode if true, DISPLAY_UNSIGNED_ERRORS otherwise
     * @return String : xml
     * @throws AssertionException AssertionException
     * @deprecated AbstractAssertionFactory
     */
    public String createAssertionPS(String syncAppId, boolean displayAllErrors) throws AssertionException {
        // true selects DISPLAY_ALL_ERRORS and false selects DISPLAY_UNSIGNED_ERRORS. No cpsId is
        // passed, so the CN is not compared.
        return new PSAssertionFactory().createAssertion(syncAppId, displayAllErrors);
    }

    /**
     * créer une assertion signée par une CPX d'un client interne.
     * @param syncAppId : synch
     * @param clientId : id
     * @return String : xml
     * @throws AssertionException AssertionException
     * @deprecated AbstractAssertionFactory
     */
    public String createAssertionClient(String syncAppId, String clientId) throws AssertionException {
        // Reads the key from the keystore named in the javax.net.ssl system properties and returns
        // Base64 XML, not a DOM node.
        return new PSAssertionFactory().createAssertionClient(syncAppId, clientId);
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
     * @deprecated AbstractAssertionFactory
     */
    public SAMLData createAssertionClient(X509Certificate cert, PrivateKey pk, String cn, String syncAppId, String client) throws AssertionException {
        // The delegate installs a new AssertionSigner on that fresh factory before signing.
        return new PSAssertionFactory().createAssertionClient(cert, pk, cn, syncAppId, client);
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
     * @deprecated AbstractAssertionFactory
     */
    public SAMLData createAssertionPS(
        X509Certificate signatureCertificate,
        PrivateKey signaturePrivateKey,
        String syncAppId,
        String cpsId  
    ) throws AssertionException {
        // Only the argument order differs from the delegate: syncAppId comes before cpsId in both,
        // and the delegate turns syncAppId into a SyncAppId attribute when it is non-empty.
        return new PSAssertionFactory().createAssertion(signatureCertificate, signaturePrivateKey, syncAppId, cpsId);
    }

    /**
     * Créer une assertion signée par la CPS (détermine le type de CP vers lequel pointe son CPS).
     * @param signatureCertificate : signing certificate
     * @param signaturePrivateKey : signing private keu
     * @param cpsId : CPS id
     * @param attributes : attributes
     * @return SAMLData : return assertion that have been created (XML and additional metadata)
     * @throws AssertionException AssertionException
     * @deprecated AbstractAssertionFactory
     */
    public SAMLData createAssertionPS(
        X509Certificate signatureCertificate,
        Key signaturePrivateKey,
        String cpsId,
        Map<String, String> attributes
    ) throws AssertionException {
        // A null attributes map is accepted and yields an assertion with no attribute statements.
        return new PSAssertionFactory().createAssertion(signatureCertificate, signaturePrivateKey, cpsId, attributes);
    }
    

    // /////////////////// Assertion Vitale /////////////////////////////
    /**
     * Créer une assertion Vitale pour dialoguer avec les WS exposés par SV.
     * 
     * @param nameId nameId
     * @param numSerie numSerie
     * @return Node
     * @throws AssertionException AssertionException
     */
    public Node createAssertionVitale(String nameId, String numSerie) throws AssertionException {
        // Passing null for nir and birthdate gives an assertion that identifies the card but no
        // beneficiary.
        return new VitaleAssertionFactory().createAssertion(nameId, numSerie, null, null);
    }

    /**
     * 
     * Créer une assertion Vitale identifiant un assuré pour dialoguer avec les WS exposés par SV. 
     * @param nameId nameId
     * @param numSerie numSerie
     * @param nir nir
     * @param birthdate birthdate
     * @return Node
     * @throws AssertionException AssertionException
     */
    public Node createAssertionVitale(String nameId, String numSerie, String nir, String birthdate)
            throws AssertionException {
        return new VitaleAssertionFactory().createAssertion(nameId, numSerie, nir, birthdate);
    }

    // /////////////////// Assertion ApCV /////////////////////////////
    /**
     * Créer une assertion ApCV pour dialoguer avec les WS exposés par SV.
     * 
     * @param nameId nameId
     * @param numSerie numSerie
     * @param apCVToken apCVToken
     * @param nir nir
     * @param birthdate birthdate
     * @return Node
     * @throws AssertionException AssertionException
     */
    public Node createAssertion(String nameId, String numSerie, String apCVToken, String nir, String birthdate)
            throws AssertionException {
        // ApCV assertions go through ApCVAssertionFactory. The overload below passes null for nir
        // and birthdate.
        return new ApCVAssertionFactory().createAssertion(nameId, numSerie, apCVToken, nir, birthdate);
    }

    /**
     * 
     * Créer une assertion ApCV pour dialoguer avec les WS exposés par SV.
     * @param nameId nameId
     * @param numSerie numSerie
     * @param apCVToken apCVToken
     * @return Node
     * @throws AssertionException AssertionException
     */
    public Node createAssertion(String nameId, String numSerie, String apCVToken) throws AssertionException {
        // Same as the five-argument form, without beneficiary identification.
        return new ApCVAssertionFactory().createAssertion(nameId, numSerie, apCVToken, null, null);
    }
    
}
