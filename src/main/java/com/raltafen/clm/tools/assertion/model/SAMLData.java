/*
 * Holds the result of building a signed PS assertion: the assertion as a DOM node, its issue date
 * and its issuer. The values are set through plain setters and read back by callers. No field is
 * checked, so an unset one reads back as null.
 */
package com.raltafen.clm.tools.assertion.model;

import java.util.GregorianCalendar;

import org.w3c.dom.Node;

/**
 * <b>SAMLData</b><br>
 * 
 * Assertion PS signée, avec sa date d'émission et son émetteur.
 */
public class SAMLData {

	private Node assertionPS;
	private GregorianCalendar assertionPSDate;
	private String assertionPSIssuer;

	public Node getAssertionPS() {
		return assertionPS;
	}

	public void setAssertionPS(Node assertionPS) {
		this.assertionPS = assertionPS;
	}

	public GregorianCalendar getAssertionPSDate() {
		return assertionPSDate;
	}

	public void setAssertionPSDate(GregorianCalendar assertionPSDate) {
		this.assertionPSDate = assertionPSDate;
	}

	public String getAssertionPSIssuer() {
		return assertionPSIssuer;
	}

	public void setAssertionPSIssuer(String assertionPSIssuer) {
		this.assertionPSIssuer = assertionPSIssuer;
	}
}
