/*
 * Reads results back from a running server with typed getters. One server and one connection serve
 * the whole class, and @BeforeAll uploads a table and a header/detail set once. The first two
 * tests download those sets with an association named Lines over the Qty and Price fields, then
 * check element access, slices across the associated fields and the field types given for values.
 * The last test builds results locally from a map and a Tag, with no server call.
 */
package prinovan.u2mv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinovan.u2mv.ConnectionTest.map;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import prinovan.u2mv.result.HeaderDetailResult;
import prinovan.u2mv.result.RowResult;
import prinovan.u2mv.result.TableResult;
import prinovan.util.Convert;
import prinovan.util.Decimal;
import prinovan.util.xml.Tag;

/** Job 14: reading results. */
class ResultTest {

	@RegisterExtension
	static final StandIn server = new StandIn(1, false);
	/**
	 * Shared by every test: the extension's beforeAll starts the server before start() opens this
	 * connection, and stop() closes it after all tests.
	 */
	static Connection conn;

	@BeforeAll
	static void start() throws Exception {
		conn = server.connect();
		// Row 1 holds three Qty values but two Price values, so element 2 of the Lines association
		// has a Qty and no Price; row 2 holds one value in each.
		List<Map<String, Object>> rows = Arrays.asList(
				map("Id", "1", "Qty", Arrays.asList("4", "5", "6"), "Price", Arrays.asList("1.5", "2.25"), "Note", "n"),
				map("Id", "2", "Qty", Arrays.asList("7"), "Price", Arrays.asList("3")));
		Map<String, Object> header = map("Order", "9", "Shipped", "2026-12-16 08:30:00", "Done", "1",
				"Qty", Arrays.asList("1", "2"), "Address", map("City", "Oslo"));
		conn.transferTable("SAVE.priced", rows);
		conn.transferHeaderDetail("SAVE.pricedOrder", header, rows);
	}

	@AfterAll
	static void stop() {
		conn.close();
	}

	/**
	 * Request values that make the server add an indexed sub-set named Lines, over Qty and Price,
	 * to the downloaded definitions.
	 */
	static Map<String, Object> association() {
		return map("Association", "Lines", "Fields", Arrays.asList("Qty", "Price"));
	}

	@Test
	void readsTypedValuesElementsAndSlices() throws Exception {
		TableResult table = conn.requestTable("GET.priced", association());
		assertEquals(Arrays.asList("Lines"), table.subSetNames());
		RowResult row = table.getRowResult(0);
		assertEquals(1, row.getInt("Id"));
		assertEquals(Integer.valueOf(5), row.getInteger("Qty", 1));
		assertEquals("2.25", row.getDecimal("Price", 1).toString());
		// Note holds one value, so element 1 reads as an empty string rather than failing.
		assertEquals("", row.getString("Note", 1));
		assertEquals(3, row.getElementCount("Qty"));
		assertTrue(row.isIndexed("Qty"));

		// A slice takes element 1 of every field in Lines and passes other fields, such as Note,
		// through whole.
		RowResult slice = row.getSlice("Lines", 1);
		assertEquals("5", slice.getString("Qty"));
		assertEquals("2.25", slice.getString("Price"));
		assertEquals("n", slice.getString("Note"));
		// Price has no element 2, so the slice gives null there.
		assertNull(row.getSlice("Lines", 2).getValue("Price"));
		assertThrows(ConnectionFault.class, () -> row.getSlice("Other", 0));
		// Text that is not a number fails as a ConnectionFault, not as a NumberFormatException.
		assertThrows(ConnectionFault.class, () -> row.getInt("Note"));
	}

	@Test
	void readsHeaderValuesSubMapsSlicesAndFieldTypes() throws Exception {
		HeaderDetailResult order = conn.requestHeaderDetail("GET.pricedOrder", association());
		assertEquals(Convert.toDate("2026-12-16 08:30:00"), order.getHeaderDate("Shipped"));
		assertTrue(order.getHeaderBool("Done"));
		assertEquals("Oslo", order.getHeaderSubMap("Address").getString("City"));
		// The expected types follow the value text: a date-time gives Date, "2" gives Integer, a
		// nested map gives RowResult and "1.5" gives Decimal.
		assertEquals(Date.class, order.getHeaderFieldType("Shipped"));
		assertEquals(Integer.class, order.getHeaderFieldType("Qty", 1));
		assertEquals(RowResult.class, order.getHeaderFieldType("Address"));
		assertEquals(Decimal.class, order.getRowResult(0).getFieldType("Price", 0));

		assertEquals("2", order.getHeaderSlice("Lines", 1).getString("Qty"));
		// Slicing the whole set slices the header and every row. Row 1 has only one Qty value, so
		// its element 1 is null, while the unassociated Order comes through unchanged.
		HeaderDetailResult second = order.getHeaderDetailSlice("Lines", 1);
		assertEquals(2, second.rowCount());
		assertEquals("5", second.getRowResult(0).getString("Qty"));
		assertNull(second.getRowResult(1).getValue("Qty"));
		assertEquals("9", second.getHeaderString("Order"));
	}

	@Test
	void generatesResultsFromMapsAndTagsAndPrintsThem() {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("unit", "kg");
		// A Tag becomes a row with its text under "&value" and its attributes as a sub-map under
		// "&attributes".
		RowResult fromTag = ResultFieldSet.generateRowResult("Weight", new Tag("12", attributes));
		assertEquals("12", fromTag.getString("&value"));
		assertEquals("kg", fromTag.getSubMap("&attributes").getString("unit"));

		RowResult fromMap = ResultFieldSet.generateRowResult("Order",
				map("Lines", Arrays.asList(map("Item", "A"), map("Item", "B")), "Flag", "0"));
		assertEquals("B", fromMap.getSubTable("Lines").getRowResult(1).getString("Item"));
		assertFalse(fromMap.getBoolean("Flag"));
		// Flag is a plain value, so asking for it as a tag set gives null.
		assertNull(fromMap.getSubTagSet("Flag"));

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		fromMap.printResult(new PrintStream(printed, true));
		assertTrue(printed.toString().contains("transferClass = Order"), printed.toString());
		// toString prints each stored value in quotes as its own string, so the Lines list shows
		// as the list's text and not as a sub-table.
		assertEquals("prinovan.u2mv.result.RowResult: transferClass = Order, resultSet = {Lines = \"[{Item=A}, {Item=B}]\", Flag = \"0\"}",
				fromMap.toString());
	}
}
