/*
 * Checks the shared DateUtils instance. It covers parsing to XML calendars and to Date, null
 * results for empty or null input, current dates in local and UTC form, and age computed from a
 * birth date.
 */
package com.raltafen.clm.tools.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Date;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	private final DateUtils dates = DateUtils.INSTANCE;

	@Test
	void parsesFormatsAndComputesDates() {
		XMLGregorianCalendar parsed = dates.parseToXMLDate("1980-05-12");
		assertEquals(1980, parsed.getYear());
		assertEquals(5, parsed.getMonth());
		assertEquals(12, parsed.getDay());
		assertNull(dates.parseToXMLDate(""));
		assertNull(dates.parseToDate(null));
		assertEquals(new Date(0), dates.parseToDate("1970-01-01T00:00:00Z"));

		LocalDate today = LocalDate.now();
		// currentXMLDate is expected to carry the date alone, with no time or zone, so its XML
		// form equals the ISO text of LocalDate.
		assertEquals(today.toString(), dates.currentXMLDate().toXMLFormat());
		XMLGregorianCalendar utc = dates.currentXMLDateUTC();
		assertEquals(0, utc.getTimezone());
		assertFalse(utc.getHour() == DatatypeConstants.FIELD_UNDEFINED);
		assertTrue(Math.abs(dates.currentXMLDateTime().toGregorianCalendar().getTimeInMillis() - System.currentTimeMillis()) < 60000);

		assertEquals(30, dates.computeAge(today.minusYears(30).toString()));
		// One day short of the thirtieth birthday gives 29, so only whole years are counted.
		assertEquals(29, dates.computeAge(today.minusYears(30).plusDays(1).toString()));
	}

	@Test
	void computeAgeFallsBackToFirstJanuaryOnOutOfRangeMonthOrDay() {
		int year = LocalDate.now().getYear() - 20;
		// With the year set twenty years back, month 13 or day xx falls back to 1 January, which
		// is already past, hence 20. A date with no day part gives null.
		assertEquals(20, dates.computeAge(year + "-13-05"));
		assertEquals(20, dates.computeAge(year + "-12-xx"));
		assertNull(dates.computeAge("1980-05"));
	}
}
