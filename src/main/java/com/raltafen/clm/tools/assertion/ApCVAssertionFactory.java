package com.raltafen.clm.tools.assertion;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AttributeStatementType;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public class ApCVAssertionFactory extends AbstractAssertionFactory {

	public ApCVAssertionFactory() throws AssertionException {
		super();

	}

	/**
	 * Permet à partir d'un ApCVToken et d'un numéro de série de créer une assertion
	 * 
	 * @param nameId émetteur
	 * @param numSerie numéro de série
	 * @param apCVToken ApCV TOKEN
	 * @param nir NIR
	 * @param birthdate date de naissance
	 * @return l'assertion créée
	 * @throws AssertionException Exception levée si erreur lors de la création de l'assertion
	 */
	public Node createAssertion(String nameId, String numSerie, String apCVToken, String nir, String birthdate) throws AssertionException {
		// ApCVToken is always added as an attribute. NIR and DateNai are added only when they are
		// not null.
		try {

			AssertionType assertionType = initAssertionType();

			assertionType.setIssuer(getIssuer(nameId, null));

			// The serial number is left-padded with zeros to 12 characters, so "12345" becomes
			// "000000012345". Longer values are kept whole.
			SubjectType subject = getSubject("VITALE", "ApCV", StringUtils.leftPad(numSerie, 12, "0"));

			assertionType.setSubject(subject);

			AttributeStatementType attributeStatement = new AttributeStatementType();

			attributeStatement.getAttributeOrEncryptedAttribute().add(getAttribute("ApCVToken", apCVToken));

			if (nir != null)
				attributeStatement.getAttributeOrEncryptedAttribute().add(getAttribute("NIR", nir));

			if (birthdate != null)
				attributeStatement.getAttributeOrEncryptedAttribute().add(getAttribute("DateNai", birthdate));

			assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(attributeStatement);

			// The first child of the marshalled document is the Assertion element itself.
			return marshall(assertionType).getFirstChild();
		} catch (Exception e) {
			throw new AssertionException("TOOLS_ASS_000", e, e.getMessage()); 
		}
	}

}
