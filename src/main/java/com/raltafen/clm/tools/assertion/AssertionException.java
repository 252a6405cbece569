/*
 * Checked exception for failures while building or signing a SAML assertion. It keeps an error
 * code, builds its message from a resource bundle entry for that code formatted with the given
 * arguments, and logs every instance at error level as it is built.
 */
package com.raltafen.clm.tools.assertion;

import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>AssertionException</b><br>
 * 
 * Cette classe représente les exceptions techniques levées lors de la
 * construction d'une assertion SAML
 * 
 *
 */
public class AssertionException extends Exception {

	private static final Logger LOGGER = LogManager.getLogger(AssertionException.class);
	private String code;

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.clm.tools.assertion.i18n.errors");

	public AssertionException(String code) {
		super(getErrorLabel(code));
		this.code = code;
		LOGGER.error(code + " : " + getMessage());
	}

	/**
	 * Falls back to the raw code when the bundle has no such key or the format fails, so a message
	 * is always produced; an unknown code such as "X" gives "X".
	 */
	public static String getErrorLabel(String code, Object... args) {
		try {
			return String.format(BUNDLE.getString(code), args);
		} catch (Exception e) {
			return code;
		}
	}

	public AssertionException(String code, Object... args) {
		super(getErrorLabel(code, args));
		this.code = code;
		LOGGER.error(code + " : " + getMessage());
	}

	public AssertionException(String code, Throwable cause, Object... args) {
		super(getErrorLabel(code, args), cause);
		this.code = code;
		LOGGER.error(code + " : " + getMessage(), cause);
	}

	public String getCode() {
		return code;
	}
}
