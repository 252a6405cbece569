package com.raltafen.clm.tools.assertion;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AttributeStatementType;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Creates Vitale card assertions.
 */
public class VitaleAssertionFactory extends AbstractAssertionFactory {

	public VitaleAssertionFactory() throws AssertionException {
	}

	/**
	 * Creates a new assertion for the given id card and serial number, optionally with the NIR and birthdate.
	 * 
	 * @param nameId
	 *          idCard
	 * @param numSerie
	 *          numSerie
	 * @param nir
	 * @param birthdate
	 */
	public Node createAssertion(String nameId, String numSerie, String nir, String birthdate) throws AssertionException {
		try {
			// Create issuer and subject
			AssertionType assertionType = initAssertionType();
			assertionType.setIssuer(getIssuer(nameId, null));
			// The serial number is left-padded with zeros to 12 characters, so "12345" becomes
			// "000000012345". Longer values are kept as they are, and a null numSerie stays null.
			SubjectType subject = getSubject("VITALE", null, StringUtils.leftPad(numSerie, 12, "0"));
			assertionType.setSubject(subject);
			
			// If nir or birthdate are supplied, add extra info
			if (nir != null || birthdate != null) {
				AttributeStatementType attributeStatement = new AttributeStatementType();
				if (nir != null) {
					attributeStatement.getAttributeOrEncryptedAttribute().add(getAttribute("NIR", nir));
				}
				if (birthdate != null) {
					attributeStatement.getAttributeOrEncryptedAttribute().add(getAttribute("DateNai", birthdate));
				}
				assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(attributeStatement);
			}
			// Only the first child of the marshalled document is returned, which is the assertion
			// element. It remains owned by that document.
			return marshall(assertionType).getFirstChild();
		} catch (Exception e) {
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] { e.getMessage() });
		}
	}

}
