/*
 * Runs downloads and uploads through Connection against a server started once for the class. Each
 * test opens its own connection, but stored sets live in the server's memory for the whole class,
 * so each test saves under its own names. Downloads cover flow control, a ResultHandler,
 * header/detail sets, collections and binaries; uploads cover each reply type. One test skips the
 * server and pairs two ConnectionMechanism objects over a loopback socket to check what a sender
 * writes.
 */
package prinovan.u2mv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinovan.u2mv.ConnectionTest.map;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import prinovan.u2mv.result.BinaryResult;
import prinovan.u2mv.result.BinarySetResult;
import prinovan.u2mv.result.HeaderDetailCollection;
import prinovan.u2mv.result.HeaderDetailResult;
import prinovan.u2mv.result.MultiRowResult;
import prinovan.u2mv.result.NestedCollection;
import prinovan.u2mv.result.ResponseResult;
import prinovan.u2mv.result.Result;
import prinovan.u2mv.result.ResultHandler;
import prinovan.u2mv.result.RowResult;
import prinovan.u2mv.result.TableCollection;
import prinovan.u2mv.result.TableResult;
import prinovan.util.WriteHandler;
import prinovan.util.WriteSetHandler;
import prinovan.util.data.TableDataSet;

/** Jobs 4 to 10: downloads and uploads of tables, header/detail sets, collections and binaries. */
class TransferTest {

	@RegisterExtension
	static final StandIn server = new StandIn(1, false);

	Connection conn;

	@BeforeEach
	void connect() {
		conn = server.connect();
	}

	@AfterEach
	void close() {
		conn.close();
	}

	/**
	 * Ids run downward from count to 1, each row with Qty values n and 9, so a sort on the server
	 * shows in the returned order; rows(3) gives ids 3, 2, 1.
	 */
	static List<Map<String, Object>> rows(int count) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int n = count; n > 0; n--) {
			rows.add(map("Id", String.valueOf(n), "Qty", Arrays.asList(String.valueOf(n), "9")));
		}
		return rows;
	}

	/**
	 * reset rewinds the cursor first, so the same result can be read more than once.
	 */
	static List<String> ids(MultiRowResult table) {
		List<String> ids = new ArrayList<String>();
		table.reset();
		while (table.hasNext()) {
			ids.add(table.getRowResult().getString("Id"));
		}
		return ids;
	}

	@Test
	void downloadsATableWithFlowControl() throws Exception {
		conn.transferTable("SAVE.flow", rows(6));
		// The server waits for an acknowledgement after every Flow rows. Of the six rows, Flow 3
		// acknowledges after rows 3 and 6, Flow 4 after row 4 only, Flow 6 after the last row, and
		// Flow 7 never.
		for (String flow : new String[] {"3", "4", "6", "7"}) {
			TableResult table = conn.requestTable("GET.flow", map("Flow", flow));
			assertEquals(Arrays.asList("6", "5", "4", "3", "2", "1"), ids(table));
			assertEquals(6, table.totalRows());
		}
	}

	@Test
	void downloadsATableThroughAResultHandler() throws Exception {
		conn.transferTable("SAVE.handled", rows(3));
		List<String> seen = new ArrayList<String>();
		ResultHandler handler = new ResultHandler() {
			@Override
			public void startTransfer(Result parent) {
				seen.add("start");
			}

			@Override
			public void storeResult(Result result) {
				seen.add(((RowResult) result).getString("Id"));
			}

			@Override
			public void endTransfer() {
				seen.add("end");
			}
		};
		// With a handler, each row goes to storeResult between startTransfer and endTransfer in
		// arrival order, and the returned table keeps none of them.
		Result result = conn.sendRequest("GET.handled", map("Flow", "2"), handler);
		assertEquals(Arrays.asList("start", "3", "2", "1", "end"), seen);
		assertEquals(0, ((TableResult) result).rowCount());
	}

	@Test
	void downloadsAHeaderDetailSet() throws Exception {
		conn.transferHeaderDetail("SAVE.order", map("Order", "77", "Customer", "Acme"), rows(3));
		HeaderDetailResult order = conn.requestHeaderDetail("GET.order", map("Flow", "2"));
		assertEquals("Acme", order.getHeaderString("Customer"));
		assertEquals(77, order.getHeaderInt("Order"));
		assertEquals(Arrays.asList("3", "2", "1"), ids(order));
	}

	@Test
	void downloadsCollectionsOfTablesHeaderDetailSetsAndCollections() throws Exception {
		conn.transferTable("SAVE.collectedTable", rows(2));
		conn.transferHeaderDetail("SAVE.collectedOrder", map("Order", "1"), rows(1));

		// ALL lists every table stored on the server, including those saved by other tests. So the
		// count is compared with Count rather than fixed, and the saved table is found by its
		// class, which is the stored name without the SAVE. prefix.
		TableCollection tables = conn.requestTableCollection("ALL", map("Type", "TABLE", "Flow", "1"));
		assertEquals(tables.getInt("Count"), tables.resultCount());
		boolean found = false;
		for (TableResult table : tables) {
			found |= table.transferClass().equals("collectedTable") && table.rowCount() == 2;
		}
		assertTrue(found);

		HeaderDetailCollection orders = conn.requestHeaderDetailCollection("ALL", map("Type", "HDRDET", "Flow", "2"));
		assertEquals(orders.getInt("Count"), orders.resultCount());
		assertTrue(orders.resultCount() >= 1);

		NestedCollection both = conn.requestNestedCollection("ALL", map("Type", "COLLECTION"));
		// A COLLECTION holds two nested collections: the tables first, then the header/detail
		// sets.
		assertEquals(2, both.resultCount());
		assertEquals(tables.resultCount(), both.getResult(0).resultCount());
		assertEquals(orders.resultCount(), both.getResult(1).resultCount());
		// A plain request after the nested transfers checks that the connection is still in step.
		assertEquals(1, conn.requestResponse("U2MV_SERVER_COUNT", map()).getInt("Count"));
	}

	@Test
	void aSenderWritesTheCountAndFlowLimitApart() throws Exception {
		// A listener on a free loopback port, a client socket and the accepted socket give both
		// ends of one connection, with no log-in.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort());
				Socket accepted = listener.accept()) {
			ConnectionMechanism sender = new ConnectionMechanism(new ConnectionContext(Connection.VERSION), accepted, 5000);
			ConnectionMechanism receiver = new ConnectionMechanism(new ConnectionContext(Connection.VERSION), client, 5000);
			sender.setIsServer(true);
			// The sender writes both transfers before the receiver reads, so their bytes wait in
			// the socket buffer. Each is sent with count 3 and flow limit 2, and the receiver must
			// report 3, so the two values must not be swapped or merged.
			sender.startCollectionSend("ALL", map("Name", "x"), TableDataSet.class, 3, 2);
			sender.endTransfer();
			sender.startTableSend("T", new FieldSet(new String[] {"Id"}), 3, 2);
			sender.endTransfer();
			assertEquals(3, ((TableCollection) receiver.getReply()).collectionSize());
			assertEquals(3, ((TableResult) receiver.getReply()).totalRows());
		}
		// A data set of field metadata and a count holds no rows to give.
		TableDataSet counted = new TableDataSet(null, 2);
		assertTrue(counted.hasNext());
		assertNull(counted.getRow());
	}

	/**
	 * Collects each written resource as text under its name. The no-argument openResource keeps
	 * the current name, which starts as "single", so a lone binary download lands under that key.
	 */
	static class Sink implements WriteHandler, WriteSetHandler {
		final Map<String, String> resources = new LinkedHashMap<String, String>();
		ByteArrayOutputStream current;
		String name = "single";
		int opened, closed;

		@Override public void initialize() {}
		@Override public void finish() {}
		@Override public void openResource() {
			openResource(name, 0);
		}
		@Override public void openResource(String resourceName, long size) {
			name = resourceName;
			current = new ByteArrayOutputStream();
			opened++;
		}
		@Override public void closeResource() {
			// Decodes with the platform charset; the exports here are ASCII.
			resources.put(name, current.toString());
			closed++;
		}
		@Override public void write(byte[] b) {
			current.writeBytes(b);
		}
		@Override public void write(byte[] b, int offset, int length) {
			current.write(b, offset, length);
		}
	}

	@Test
	void downloadsABinaryResource() throws Exception {
		conn.transferTable("SAVE.export", rows(3));
		// The server exports one line per row, with fields split by tabs and the values of a field
		// by commas, so the row with Id 3 and Qty 3 and 9 becomes "3\t3,9".
		BinaryResult binary = conn.requestBinary("EXPORT.export", map());
		Sink sink = new Sink();
		conn.getBinary(sink);
		String text = sink.resources.get("single");
		assertEquals("export.txt", binary.resourceName());
		// The size announced before the data equals the characters written, since the export is
		// ASCII.
		assertEquals(binary.size(), text.length());
		assertEquals("3\t3,9\n2\t2,9\n1\t1,9\n", text);
		assertEquals(1, conn.requestResponse("U2MV_SERVER_COUNT", map()).getInt("Count"));
	}

	@Test
	void downloadsABinarySetAsItemsAndAsABundle() throws Exception {
		conn.transferTable("SAVE.one", rows(1));
		conn.transferTable("SAVE.two", rows(2));
		// Bundle 0 sends each file as its own item. Bundle 1 sends one block with the names and
		// sizes, which must still reach the sink as two separate resources.
		for (String bundle : new String[] {"0", "1"}) {
			BinarySetResult set = conn.requestBinarySet("EXPORTS", map("Names", Arrays.asList("one", "two"), "Bundle", bundle));
			assertEquals(2, set.itemCount());
			Sink sink = new Sink();
			conn.getBinarySet(sink);
			assertEquals("1\t1,9\n", sink.resources.get("one.txt"));
			assertEquals("2\t2,9\n1\t1,9\n", sink.resources.get("two.txt"));
			assertEquals(2, sink.opened);
			assertEquals(2, sink.closed);
		}
	}

	@Test
	void uploadsATableForEachReplyType() throws Exception {
		// SAVE answers with the code SAVED and the stored row count as the message.
		assertEquals("3", conn.transferTable("SAVE.upload", rows(3)).message());
		// A single map is sent as one row and appended. Its new Extra field is added to the stored
		// fields, so the set grows from 3 to 4 rows.
		assertEquals("4", conn.uploadTable("ADD.upload", map("Id", "0", "Extra", "x")).getString("Rows"));
		// sendTable returns whatever reply comes; ADD answers with a response, hence the cast.
		assertEquals("6", ((ResponseResult) conn.sendTable("ADD.upload", rows(2))).getString("Rows"));
		TableResult stored = conn.requestTable("GET.upload", map());
		// Row 3 is the one appended by uploadTable, the only row with Extra.
		assertEquals("x", stored.getRowResult(3).getString("Extra"));
		// SORT orders rows by the text of their first field, turning 3, 2, 1 into 1, 2, 3.
		assertEquals(Arrays.asList("1", "2", "3"), ids(conn.submitTable("SORT", rows(3))));
		// A class name outside ASCII goes whole, in the bytes of the platform's charset.
		String name = new String("B\u00fccher".getBytes());
		// The server keeps names as ISO-8859-1 text, so the bytes sent come back as the same class
		// name.
		conn.transferTable("SAVE." + name, rows(1));
		assertEquals(name, conn.requestTable("GET." + name, map()).transferClass());
	}

	@Test
	void uploadsAHeaderDetailSetForEachReplyType() throws Exception {
		Map<String, Object> header = map("Order", "5", "Lines", Arrays.asList(map("Item", "A")));
		// The header carries a list of maps, which is sent as a sub-table and comes back from SORT
		// below.
		assertEquals("SAVED", conn.transferHeaderDetail("SAVE.hd", header, rows(2)).code());
		// ADD appends only the rows, two each time, to the two saved, giving 4 and then 6.
		assertEquals("4", conn.uploadHeaderDetail("ADD.hd", header, rows(2)).getString("Rows"));
		assertEquals("6", ((ResponseResult) conn.sendHeaderDetail("ADD.hd", header, rows(2))).getString("Rows"));
		HeaderDetailResult sorted = conn.submitHeaderDetail("SORT", header, rows(3));
		assertEquals("A", sorted.getHeaderSubTable("Lines").getRowResult(0).getString("Item"));
		assertEquals(Arrays.asList("1", "2", "3"), ids(sorted));
	}
}
