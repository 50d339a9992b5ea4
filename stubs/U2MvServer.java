/*
 * A stand-in for a U2Mv server, so that the connector can be tried and tested where no real server
 * runs. It is not a U2Mv server: it is written from what the client code in this project sends and
 * expects, and keeps its data in memory only. The JDK alone runs it:
 *
 *   java stubs/U2MvServer.java --port P --ports N --user LOGIN:PASSWORD [--user ...] [--ssl KEYSTORE]
 *
 * It listens on ports P to P+N-1 of the loopback address; with --ssl, over TLS 1.3 or 1.2 with
 * the key of that JKS key store (password "public").
 * All connections share one store: name -> a table or header/detail set, kept as it was received.
 * Its transfer classes:
 *   U2MV_SERVER_COUNT  response Count = N
 *   ECHO               the request sent back as a response
 *   SAVE.<name>        table or header/detail upload stored under the name; OK SAVED, row count
 *   ADD.<name>         upload, or a request of one row, appended; response Name, Rows
 *   SORT               upload sent back as a download, rows sorted by their first field
 *   GET.<name>         the stored set as a download; Flow, Association and Fields optional
 *   ALL                Type TABLE, HDRDET or COLLECTION, Flow optional: a collection download
 *   EXPORT.<name>      the stored rows as text, a binary download
 *   EXPORTS            Names (multi-valued), Bundle = 1 for one bundle: a binary set of exports
 * An unknown name gives the contingency NOT_FOUND, any other class the error UNKNOWN_CLASS.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class U2MvServer {

    static final byte AM = (byte) 0xFE;
    static final byte VM = (byte) 0xFD;
    static final byte SVM = (byte) 0xFC;
    static final int CHUNK = 32;

    static final Map<String, String> users = new HashMap<>();
    static final Map<String, DataSet> store = new LinkedHashMap<>();
    static int portCount = 1;

    /** A table, or a header/detail set when header is not null; names and defs at level 2. */
    static class DataSet {
        byte[] headerNames, headerDefs, header;
        byte[] names, defs;
        List<byte[]> rows = new ArrayList<>();

        boolean isHeaderDetail() {
            return header != null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        String keyStore = null;
        for (int n = 0; n < args.length; n += 2) {
            String value = args[n + 1];
            switch (args[n]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--ports": portCount = Integer.parseInt(value); break;
                case "--user":
                    int colon = value.indexOf(':');
                    users.put(value.substring(0, colon), value.substring(colon + 1));
                    break;
                case "--ssl": keyStore = value; break;
                default: throw new IllegalArgumentException("Unknown option " + args[n]);
            }
        }
        ServerSocketFactory factory = keyStore == null ? ServerSocketFactory.getDefault() : sslFactory(keyStore);
        List<ServerSocket> servers = new ArrayList<>();
        for (int n = 0; n < portCount; n++) {
            ServerSocket server = factory.createServerSocket(port + n, 50, InetAddress.getLoopbackAddress());
            if (server instanceof SSLServerSocket) {
                ((SSLServerSocket) server).setEnabledProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
            }
            servers.add(server);
        }
        for (ServerSocket server : servers) {
            Thread acceptor = new Thread(() -> accept(server));
            acceptor.start();
        }
        System.out.println("U2Mv stand-in server listening on ports " + port + " to "
                + (port + portCount - 1));
    }

    static ServerSocketFactory sslFactory(String keyStore) throws Exception {
        char[] password = "public".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context.getServerSocketFactory();
    }

    static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread session = new Thread(() -> new Session(socket).run());
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                System.err.println("Accept failed: " + e.getMessage());
                return;
            }
        }
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Splits on one delimiter byte; empty input gives no parts. */
    static List<byte[]> split(byte[] data, byte delim) {
        List<byte[]> parts = new ArrayList<>();
        if (data.length == 0) return parts;
        int start = 0;
        for (int pos = 0; pos <= data.length; pos++) {
            if (pos == data.length || data[pos] == delim) {
                parts.add(Arrays.copyOfRange(data, start, pos));
                start = pos + 1;
            }
        }
        return parts;
    }

    static byte[] join(List<byte[]> parts, byte delim) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = 0; n < parts.size(); n++) {
            if (n > 0) out.write(delim);
            out.writeBytes(parts.get(n));
        }
        return out.toByteArray();
    }

    static List<String> strings(byte[] data, byte delim) {
        List<String> values = new ArrayList<>();
        for (byte[] part : split(data, delim)) values.add(text(part));
        return values;
    }

    static byte[] get(List<byte[]> parts, int index) {
        return index < parts.size() ? parts.get(index) : new byte[0];
    }

    static class Packet {
        final char type;
        final byte[] body;

        Packet(char type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        /** The first count fields split by 0xFE, padded with empty ones. */
        List<byte[]> fields(int count) {
            List<byte[]> fields = split(body, AM);
            while (fields.size() < count) fields.add(new byte[0]);
            return fields;
        }
    }

    /** A fault that the client learns of as an error packet before the connection closes. */
    static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A name that is not stored, reported to the client as a contingency. */
    static class NotFound extends Exception {
        NotFound(String name) {
            super(name + " not found");
        }
    }

    static class Session {
        final Socket socket;
        InputStream in;
        OutputStream out;
        int seq = 0;
        int maxDelimLevel = 16;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                in = new BufferedInputStream(socket.getInputStream());
                out = new BufferedOutputStream(socket.getOutputStream());
                logIn();
                for (Packet packet = receive(); packet.type != 'Q'; packet = receive()) {
                    try {
                        handle(packet);
                    } catch (NotFound e) {
                        send('9', bytes("NOT_FOUND"), bytes(e.getMessage()));
                    }
                }
            } catch (Refusal e) {
                sendError(e.code, e.getMessage());
            } catch (RuntimeException e) {
                sendError("SERVER_ERROR", String.valueOf(e));
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** An error ends the connection: the client drops it too. */
        void sendError(String code, String message) {
            try {
                send('E', bytes(code), bytes(message));
            } catch (IOException ignored) {
            }
        }

        void send(char type, byte[]... fields) throws IOException {
            byte[] body = join(Arrays.asList(fields), AM);
            int len = body.length;
            out.write(new byte[] {(byte) type, (byte) seq, (byte) len, (byte) (len >> 8), (byte) (len >> 16)});
            out.write(body);
            out.flush();
            seq = (seq + 1) % 256;
        }

        Packet receive() throws IOException, Refusal {
            byte[] header = in.readNBytes(5);
            if (header.length < 5) throw new EOFException();
            int len = (header[2] & 0xFF) | (header[3] & 0xFF) << 8 | (header[4] & 0xFF) << 16;
            byte[] body = in.readNBytes(len);
            if (body.length < len) throw new EOFException();
            if ((header[1] & 0xFF) != seq) {
                throw new Refusal("OUT_OF_SEQUENCE", "Packet " + (header[1] & 0xFF) + " received, expected " + seq);
            }
            seq = (seq + 1) % 256;
            return new Packet((char) (header[0] & 0xFF), body);
        }

        /** Reads the next packet, answering pings on the way. */
        Packet receiveData() throws IOException, Refusal {
            Packet packet = receive();
            while (packet.type == 'P') {
                send('P');
                packet = receive();
            }
            if (packet.type == 'Q') throw new EOFException();
            return packet;
        }

        void expect(char type) throws IOException, Refusal {
            Packet packet = receiveData();
            if (packet.type != type) {
                throw new Refusal("PROTOCOL", "Expected packet " + type + " but received " + packet.type);
            }
        }

        // ---- Log-in: handshake, salted SHA-1 check ----

        void logIn() throws IOException, Refusal {
            SecureRandom random = new SecureRandom();
            StringBuilder salt = new StringBuilder();
            for (int n = 0; n < 20; n++) salt.append((char) (33 + random.nextInt(89)));
            send('H', bytes("U2Mv-Stub"), bytes("12.0"), bytes("0"), bytes(salt.toString()));
            Packet auth = receive();
            if (auth.type != 'A' || auth.body.length < 21) {
                throw new Refusal("PROTOCOL", "Expected an authentication packet");
            }
            // The hash bytes may hold 0xFE: they are the last 20 bytes, not a split field.
            byte[] hash = Arrays.copyOfRange(auth.body, auth.body.length - 20, auth.body.length);
            List<byte[]> fields = new Packet('A', Arrays.copyOf(auth.body, auth.body.length - 21)).fields(4);
            List<String> mode = strings(fields.get(1), VM);
            if (mode.size() > 1) maxDelimLevel = Integer.parseInt(mode.get(1));
            String login = text(fields.get(2));
            String password = users.get(login);
            if (password == null || !MessageDigest.isEqual(hash, expectedHash(password, salt.toString()))) {
                throw new Refusal("ACCESS_DENIED", "Access denied for " + login);
            }
            send('O', bytes(""), bytes(""));
        }

        static byte[] expectedHash(String password, String salt) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                byte[] stage1 = sha.digest(password.getBytes());
                byte[] stage2 = sha.digest(stage1);
                sha.update(bytes(salt));
                byte[] hash = sha.digest(stage2);
                for (int n = 0; n < hash.length; n++) hash[n] ^= stage1[n];
                return hash;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // ---- Dispatch ----

        void handle(Packet packet) throws IOException, Refusal, NotFound {
            switch (packet.type) {
                case 'P': send('P'); return;
                case '2': request(packet); return;
                case '3':
                case '4': upload(packet); return;
                default: throw new Refusal("PROTOCOL", "Unexpected packet type " + packet.type);
            }
        }

        void request(Packet packet) throws IOException, Refusal, NotFound {
            List<byte[]> fields = packet.fields(4);
            String cls = text(fields.get(0));
            Map<String, byte[]> values = new HashMap<>();
            List<String> names = strings(fields.get(1), VM);
            List<byte[]> data = split(fields.get(3), VM);
            for (int n = 0; n < names.size(); n++) values.put(names.get(n), get(data, n));
            String name = cls.substring(cls.indexOf('.') + 1);

            if (cls.equals("U2MV_SERVER_COUNT")) {
                send('1', bytes(cls), bytes("Count"), bytes(""), bytes(String.valueOf(portCount)));
            } else if (cls.equals("ECHO")) {
                send('1', fields.get(0), fields.get(1), fields.get(2), fields.get(3));
            } else if (cls.startsWith("ADD.")) {
                DataSet row = new DataSet();
                row.names = fields.get(1);
                row.defs = fields.get(2);
                row.rows.add(raise(fields.get(3)));
                add(cls, name, row);
            } else if (cls.startsWith("GET.")) {
                List<String> assocFields = strings(value(values, "Fields"), SVM);
                sendSet(name, find(name), flow(values), text(value(values, "Association")), assocFields);
            } else if (cls.equals("ALL")) {
                sendAll(cls, text(value(values, "Type")), flow(values));
            } else if (cls.startsWith("EXPORT.")) {
                byte[] export = export(find(name));
                send('I', bytes(cls), bytes(name + ".txt"), bytes(String.valueOf(export.length)));
                expect('O');
                sendData(export);
            } else if (cls.equals("EXPORTS")) {
                exports(cls, strings(value(values, "Names"), SVM), text(value(values, "Bundle")).equals("1"));
            } else {
                throw new Refusal("UNKNOWN_CLASS", "Unknown transfer class " + cls);
            }
        }

        static byte[] value(Map<String, byte[]> values, String key) {
            return values.getOrDefault(key, new byte[0]);
        }

        static int flow(Map<String, byte[]> values) {
            String flow = text(value(values, "Flow"));
            return flow.isEmpty() ? 0 : Integer.parseInt(flow);
        }

        /** Moves every delimiter one level up: request data (level 2) becomes a row (level 1). */
        byte[] raise(byte[] data) {
            byte[] raised = data.clone();
            int lowest = 256 - maxDelimLevel;
            for (int n = 0; n < raised.length; n++) {
                int b = raised[n] & 0xFF;
                if (b >= lowest && b < 0xFE) raised[n] = (byte) (b + 1);
            }
            return raised;
        }

        DataSet find(String name) throws NotFound {
            synchronized (store) {
                DataSet set = store.get(name);
                if (set == null) throw new NotFound(name);
                return set;
            }
        }

        // ---- Uploads ----

        void upload(Packet start) throws IOException, Refusal {
            DataSet set = new DataSet();
            List<byte[]> fields = start.fields(6);
            String cls = text(fields.get(0));
            if (start.type == '3') {
                set.names = fields.get(2);
                set.defs = fields.get(3);
            } else {
                set.headerNames = fields.get(2);
                set.headerDefs = fields.get(3);
                set.names = fields.get(4);
                set.defs = fields.get(5);
                Packet header = receiveData();
                if (header.type != '5') throw new Refusal("PROTOCOL", "Header data missing");
                set.header = header.body;
            }
            for (Packet row = receiveData(); row.type != 'F'; row = receiveData()) {
                if (row.type != '5') throw new Refusal("PROTOCOL", "Unexpected packet type " + row.type);
                set.rows.add(row.body);
            }
            String name = cls.substring(cls.indexOf('.') + 1);
            if (cls.startsWith("SAVE.")) {
                synchronized (store) {
                    store.put(name, set);
                }
                send('O', bytes("SAVED"), bytes(String.valueOf(set.rows.size())));
            } else if (cls.startsWith("ADD.")) {
                add(cls, name, set);
            } else if (cls.equals("SORT")) {
                set.rows.sort((a, b) -> text(get(split(a, AM), 0)).compareTo(text(get(split(b, AM), 0))));
                sendSet(cls, set, 0, "", List.of());
            } else {
                throw new Refusal("UNKNOWN_CLASS", "Unknown transfer class " + cls);
            }
        }

        /** Appends the rows of added to the stored set, matching fields by name. */
        void add(String cls, String name, DataSet added) throws IOException {
            int rowCount;
            synchronized (store) {
                DataSet set = store.get(name);
                if (set == null) {
                    store.put(name, added);
                    set = added;
                } else {
                    List<String> names = strings(set.names, VM);
                    List<byte[]> defs = split(set.defs, VM);
                    List<String> addedNames = strings(added.names, VM);
                    List<byte[]> addedDefs = split(added.defs, VM);
                    int[] position = new int[addedNames.size()];
                    for (int n = 0; n < position.length; n++) {
                        position[n] = names.indexOf(addedNames.get(n));
                        if (position[n] < 0) {
                            position[n] = names.size();
                            names.add(addedNames.get(n));
                        }
                        while (defs.size() <= position[n]) defs.add(new byte[0]);
                        if (defs.get(position[n]).length == 0) defs.set(position[n], get(addedDefs, n));
                    }
                    for (byte[] row : added.rows) {
                        List<byte[]> values = split(row, AM);
                        byte[][] merged = new byte[names.size()][];
                        Arrays.fill(merged, new byte[0]);
                        for (int n = 0; n < values.size() && n < position.length; n++) {
                            merged[position[n]] = values.get(n);
                        }
                        set.rows.add(join(Arrays.asList(merged), AM));
                    }
                    set.names = join(names.stream().map(U2MvServer::bytes).toList(), VM);
                    set.defs = join(defs, VM);
                }
                rowCount = set.rows.size();
            }
            send('1', bytes(cls), join(List.of(bytes("Name"), bytes("Rows")), VM), bytes(""),
                    join(List.of(bytes(name), bytes(String.valueOf(rowCount))), VM));
        }

        // ---- Downloads ----

        /**
         * Sends a set as a table or header/detail download. With an association, each field list
         * gets an indexed sub-set definition over the named fields it holds, and those fields lose
         * a plain list definition, their values being the indexed ones.
         */
        void sendSet(String cls, DataSet set, int flow, String association, List<String> assocFields)
                throws IOException, Refusal {
            List<byte[]> rows;
            synchronized (store) {
                rows = new ArrayList<>(set.rows);
            }
            byte[] attributes = join(List.of(bytes(String.valueOf(rows.size())), bytes(String.valueOf(flow))), VM);
            byte[] defs = withAssociation(set.names, set.defs, association, assocFields);
            if (set.isHeaderDetail()) {
                byte[] headerDefs = withAssociation(set.headerNames, set.headerDefs, association, assocFields);
                send('4', bytes(cls), attributes, set.headerNames, headerDefs, set.names, defs);
                send('5', set.header);
            } else {
                send('3', bytes(cls), attributes, set.names, defs);
            }
            for (int n = 0; n < rows.size(); n++) {
                send('5', rows.get(n));
                if (flow > 0 && (n + 1) % flow == 0) expect('O');
            }
            send('F', bytes(set.isHeaderDetail() ? "HDRDET" : "TABLE"), bytes(""));
        }

        static byte[] withAssociation(byte[] nameBytes, byte[] defBytes, String association, List<String> assocFields) {
            if (association.isEmpty()) return defBytes;
            List<String> names = strings(nameBytes, VM);
            List<byte[]> defs = split(defBytes, VM);
            List<byte[]> entry = new ArrayList<>(List.of(bytes("I"), bytes(association)));
            for (String field : assocFields) {
                int index = names.indexOf(field);
                if (index < 0) continue;
                entry.add(bytes(String.valueOf(index + 1)));
                if (index < defs.size() && text(defs.get(index)).equals("L")) defs.set(index, new byte[0]);
            }
            while (defs.size() < names.size()) defs.add(new byte[0]);
            defs.add(join(entry, SVM));
            return join(defs, VM);
        }

        void sendAll(String cls, String type, int flow) throws IOException, Refusal {
            if (type.equals("COLLECTION")) {
                sendCollection(cls, type, flow, List.of("TABLE", "HDRDET"));
            } else if (type.equals("TABLE") || type.equals("HDRDET")) {
                List<String> names = new ArrayList<>();
                synchronized (store) {
                    store.forEach((name, set) -> {
                        if (set.isHeaderDetail() == type.equals("HDRDET")) names.add(name);
                    });
                }
                sendCollection(cls, type, flow, names);
            } else {
                throw new Refusal("INVALID_TYPE", "Collection type " + type + " is not valid");
            }
        }

        /** A collection header holding Count, then each member as a whole transfer. */
        void sendCollection(String cls, String type, int flow, List<String> members)
                throws IOException, Refusal {
            String count = String.valueOf(members.size());
            send('6', bytes(cls), bytes(type), join(List.of(bytes(count), bytes(String.valueOf(flow))), VM),
                    bytes("Count"), bytes(""), bytes(count));
            for (int n = 0; n < members.size(); n++) {
                String member = members.get(n);
                if (type.equals("COLLECTION")) {
                    sendAll(member, member, 0);
                } else {
                    DataSet set;
                    synchronized (store) {
                        set = store.get(member);
                    }
                    sendSet(member, set, 0, "", List.of());
                }
                if (flow > 0 && (n + 1) % flow == 0) expect('O');
            }
            send('F', bytes("COLLECTION"), bytes(""));
        }

        // ---- Binary downloads ----

        /** The rows as text, a line each: fields split by tabs, values within a field by commas. */
        byte[] export(DataSet set) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            synchronized (store) {
                for (byte[] row : set.rows) {
                    for (byte b : row) {
                        int value = b & 0xFF;
                        out.write(value == 0xFE ? '\t' : value >= 256 - maxDelimLevel ? ',' : value);
                    }
                    out.write('\n');
                }
            }
            return out.toByteArray();
        }

        void sendData(byte[] data) throws IOException {
            for (int start = 0; start < data.length; start += CHUNK) {
                send('D', Arrays.copyOfRange(data, start, Math.min(data.length, start + CHUNK)));
            }
            send('F', bytes("BINARY"), bytes(""));
        }

        void exports(String cls, List<String> names, boolean bundle) throws IOException, Refusal, NotFound {
            List<byte[]> exports = new ArrayList<>();
            for (String name : names) exports.add(export(find(name)));
            send('S', bytes(cls), bytes("exports"), bytes(String.valueOf(names.size())));
            expect('O');
            if (bundle) {
                List<byte[]> ids = new ArrayList<>();
                List<byte[]> sizes = new ArrayList<>();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int n = 0; n < names.size(); n++) {
                    ids.add(bytes(names.get(n) + ".txt"));
                    sizes.add(bytes(String.valueOf(exports.get(n).length)));
                    all.writeBytes(exports.get(n));
                }
                send('B', bytes(cls), bytes(String.valueOf(names.size())), bytes(String.valueOf(all.size())),
                        join(ids, VM), join(sizes, VM));
                expect('O');
                sendData(all.toByteArray());
            } else {
                for (int n = 0; n < names.size(); n++) {
                    send('I', bytes(cls), bytes(names.get(n) + ".txt"), bytes(String.valueOf(exports.get(n).length)));
                    expect('O');
                    sendData(exports.get(n));
                }
            }
            send('F', bytes("BINARY"), bytes(""));
        }
    }
}
