package com.raltafen.clm.tools.assertion;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Years;

/**
 * <b>DateUtils</b><br>
 * 
 * Utilitaire permettant de manipuler les dates.
 */
public enum DateUtils {

	/**
	 * Singleton
	 */
	INSTANCE;

	/**
	 * Logger
	 */
	private Logger logger = LogManager.getLogger(getClass());

	/**
	 * A single factory is shared by the enum singleton. A creation failure surfaces as a
	 * RuntimeException during class initialisation.
	 */
	private DatatypeFactory datatypeFactory;

	/**
	 * Constructeur
	 */
	DateUtils() {
		try {

			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Permet de convertir un String en date
	 * 
	 * @param s
	 *            date en format chaine de caractères
	 * @return date en format {@link XMLGregorianCalendar}
	 */
	public XMLGregorianCalendar parseToXMLDate(String s) {
		// Null or empty input gives null. Any other input must be an XML Schema lexical date or
		// time, or the factory throws IllegalArgumentException.
		if (StringUtils.isEmpty(s)) {
			return null;
		}
		return datatypeFactory.newXMLGregorianCalendar(s);
	}

	/**
	 * Permet de convertir un String en une valeur de type java.util.date
	 * 
	 * @param s
	 *            date en format chaine de caractères
	 * @return date de type java.util.date
	 */
	public Date parseToDate(String s) {
		XMLGregorianCalendar xmlGregorianCalendar = this.parseToXMLDate(s);
		if (xmlGregorianCalendar != null) {
			return xmlGregorianCalendar.toGregorianCalendar().getTime();
		}
		return null;
	}

	/**
	 * Permet de retourner la date du jour
	 * @return la date du jour au format {@link XMLGregorianCalendar}
	 */
	public XMLGregorianCalendar currentXMLDate() {

		// Only year, month and day are set, so the value serialises as a date with no time or
		// timezone.
		XMLGregorianCalendar date = datatypeFactory.newXMLGregorianCalendar();
		Calendar cal = GregorianCalendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// XML Schema writes BC years as negative numbers. Calendar months are zero-based, hence
		// the +1 below.
		if (cal.get(Calendar.ERA) == GregorianCalendar.BC) {
			year = -year;
		}
		date.setYear(year);
		date.setMonth(cal.get(Calendar.MONTH) + 1);
		date.setDay(cal.get(Calendar.DAY_OF_MONTH));

		return date;
	}

	/**
	 * Retourne la date du jour en UTC.
	 * 
	 * @return la date du jour en UTC
	 */
	public XMLGregorianCalendar currentXMLDateUTC() {
		// Uses the current instant in the UTC zone, so it serialises with a zero offset and
		// includes the time of day.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		return datatypeFactory.newXMLGregorianCalendar(cal);
	}

	public XMLGregorianCalendar currentXMLDateTime() {
		// Uses the JVM default time zone, unlike currentXMLDateUTC.
		return datatypeFactory.newXMLGregorianCalendar(new GregorianCalendar());
	}

	/**
	 * Permet de calculer l'âge correspondant à la date de naissance
	 * 
	 * @param dateNaissance la date de naissance
	 * @return l'âge correspondant
	 */
	public Integer computeAge(String dateNaissance) {
		// Expects year-month-day text. With fewer than three dash-separated parts, the result is
		// null.
		if (dateNaissance != null && dateNaissance.split("-").length >= 3) {

			String modifiedDate = dateNaissance;
			// Defaults of 13 and 32 are out of range on purpose. An unparsable month or day
			// therefore falls back to 1 January of the given year.
			int month = 13;
			try {
				month = Integer.parseInt(dateNaissance.split("-")[1]);
			} catch (NumberFormatException e) {
				logger.warn(e.getMessage(), e);
			}
			int day = 32;
			try {
				day = Integer.parseInt(dateNaissance.split("-")[2]);
			} catch (NumberFormatException e) {
				logger.warn(e.getMessage(), e);
			}

			// Only upper bounds are checked. For example, month 13 or day 40 resets the date to
			// year-01-01.
			if (!(month <= 12 && day <= 31)) {
				String year = dateNaissance.split("-")[0];
				modifiedDate = year + "-01-01";
			}

			XMLGregorianCalendar xmlGregorianCalendar = DateUtils.INSTANCE.parseToXMLDate(modifiedDate);

			DateTime now = new DateTime();
			DateTime birth = new DateTime(xmlGregorianCalendar.toGregorianCalendar().getTime());
			// Counts whole years completed up to now in the default time zone, so someone one day
			// short of a birthday is still a year younger.
			return Years.yearsBetween(birth, now).getYears();
		} else {
			return null;
		}
	}
}
