/*
 * Pins down Convert's parsing. toInt throws on bad or empty text, while intValue gives 0 for null
 * or empty; field indexes its parts from 0. Dates parse only in their full date-and-time form,
 * decimals keep their scale, and mapToTag accepts only the "&value" and "&attributes" keys.
 */
package prinovan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import prinovan.util.xml.Tag;

class ConvertTest {

	@Test
	void toIntIsStrictAndIntValueLenient() {
		assertEquals(42, Convert.toInt("42"));
		assertThrows(NumberFormatException.class, () -> Convert.toInt("4x"));
		assertThrows(NumberFormatException.class, () -> Convert.toInt(""));
		assertEquals(0, Convert.intValue(null));
		assertEquals(0, Convert.intValue(""));
		assertEquals(7, Convert.intValue("7"));
	}

	@Test
	void fieldIsZeroBasedAndEmptyWhenAbsent() {
		// Index 0 is the text before the first "-"; an index past the last part gives "" instead
		// of failing.
		assertEquals("U2Mv", Convert.field("U2Mv-Stub", "-", 0));
		assertEquals("Stub", Convert.field("U2Mv-Stub", "-", 1));
		assertEquals("", Convert.field("U2Mv", "-", 1));
	}

	@Test
	void datesAndDecimalsRoundTripAndDoNotOverlapNumbers() throws ParseException {
		Date date = Convert.toDate("2026-12-16 08:30:05");
		assertEquals("2026-12-16 08:30:05", Convert.toString(date));
		// Compact digits, a decimal number and trailing words are all refused, so numeric text is
		// never read as a date.
		assertThrows(ParseException.class, () -> Convert.toDate("20261216"));
		assertThrows(ParseException.class, () -> Convert.toDate("12.5"));
		assertThrows(ParseException.class, () -> Convert.toDate("2026-12-16 08:30:05 later"));
		// The trailing zero survives the round trip.
		assertEquals("12.50", Convert.toString(Convert.toDecimal("12.50")));
		assertThrows(NumberFormatException.class, () -> Convert.toDecimal("twelve"));
	}

	@Test
	void mapToTagTakesOnlyTheTwoTagFields() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("unit", "kg");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("&attributes", attributes);
		map.put("&value", "12");
		Tag tag = Convert.mapToTag(map);
		assertEquals("12", tag.value());
		assertEquals("kg", tag.attributes().get("unit"));

		map.remove("&attributes");
		// Without "&attributes", the tag gets an empty attribute map, not null.
		assertEquals(0, Convert.mapToTag(map).attributes().size());
		map.put("other", "x");
		// Any other key means the map is not a tag.
		assertThrows(IllegalArgumentException.class, () -> Convert.mapToTag(map));
	}
}
