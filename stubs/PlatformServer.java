// A plain stand-in for the platform server, another program that can't be had. It is written from
// what the engine's code sends and expects: the OSP framing and handshake, the registration result,
// the CS_USERS / CS_GROUPS / CS_COMPONENTS tables, alive packets, its own functions and the
// authentication / licence / on-behalf-of unregistration message pairs. Licence requests are
// always refused; passwords and credentials are never decoded or checked. It starts and stops no
// process.
//
// Run: java stubs/PlatformServer.java [port] [entitlement rules file]
//      (defaults: 13000, the engine's default csport, and stubs/entitlements.txt); localhost only.

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class PlatformServer {

	/** Daemon name: the registration result carries it and it prefixes the functions below. */
	static final String D = "STUBD";
	static final int ALIVE = 30, MAX_BLOCK = 256 * 1024 - 8;

	/** Functions published to every component, with their descriptors. */
	static final String[][] FUNCTIONS = {
		{ D + ".LicFeatureAcquire", "SS1SSFeature,SNCount," },
		{ D + ".RequestOnBehalfOfFeatureLicense", "SS1SSComponent,SSToken,SSFeature,SNCount," },
		{ D + ".AuthenticateCheckToken", "SS0SSComponent,SSToken," },
		{ D + ".checkUserEntitlement", "SS0SSUser,SSServiceType,SSServiceName,SSContainer,SSObject,SSFeature," },
		{ D + ".checkUserByFeatureEntitlement", "SS0SSUser,SSNamespace,SSPath,SSFeature," },
		{ "__SYSTEM_" + D + ".TableRwt", "SS1SSTable," },
		{ "__SYSTEM_" + D + ".TableAdd", "SS1SSTable," },
		{ "__SYSTEM_" + D + ".TableDel", "SS1SSTable," } };

	/** Key fields of the daemon tables, for TableRwt / TableDel / TableAdd. */
	static final Map<String, String[]> KEYS = Map.of("SYS_C_COMP", new String[] { "Component" },
		"SYS_C_CONNECTION", new String[] { "Owner", "ComponentName" });

	static final Object LOCK = new Object();
	static final List<Conn> conns = new ArrayList<>();
	/** Registered components, by name. */
	static final Map<String, Comp> comps = new LinkedHashMap<>();
	/** Tables kept here; CS_COMPONENTS is built from comps. */
	static final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	static final Set<String> tokens = new HashSet<>();
	static final List<String[]> rules = new ArrayList<>();

	static final class Comp {
		Conn conn;
		Map<String, String> row;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 13000;
		File rulesFile = new File(args.length > 1 ? args[1] : "stubs/entitlements.txt");
		if (rulesFile.exists()) {
			for (String line : java.nio.file.Files.readAllLines(rulesFile.toPath())) {
				String[] r = line.trim().split("\\s+");
				if (r.length == 3 && !r[0].startsWith("#"))
					rules.add(r);
			}
		}
		for (String t : new String[] { "CS_USERS", "CS_GROUPS", "SYS_C_COMP", "SYS_C_CONNECTION" })
			tables.put(t, new ArrayList<>());
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		log("listening on localhost:" + port + " as daemon " + D + ", " + rules.size() + " entitlement rule(s)");
		Thread alive = new Thread(PlatformServer::aliveLoop);
		alive.setDaemon(true);
		alive.start();
		while (true) {
			Conn c = new Conn(ss.accept());
			new Thread(c).start();
		}
	}

	static void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
	}

	/** Sends an alive packet on every connection that wrote nothing for half its alive time. */
	static void aliveLoop() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			List<Conn> all;
			synchronized (LOCK) {
				all = new ArrayList<>(conns);
			}
			for (Conn c : all)
				if (c.alive > 0 && System.currentTimeMillis() - c.lastWrite >= c.alive * 500L)
					c.flow(3, 100);
		}
	}

	// ------------------------------------------------------------------ message writer and reader

	/** Builds one data message: a type byte, then tag / int32 length / value fields. */
	static final class Out {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Out(int type) {
			if (type >= 0)
				b.write(type);
		}

		Out int32(int v) {
			b.write(v >>> 24);
			b.write(v >>> 16);
			b.write(v >>> 8);
			b.write(v);
			return this;
		}

		Out cstr(String s) {
			b.writeBytes(s.getBytes(StandardCharsets.UTF_8));
			b.write(0);
			return this;
		}

		Out s(int tag, String v) {
			b.write(tag);
			int32(v.getBytes(StandardCharsets.UTF_8).length + 1);
			return cstr(v);
		}

		Out i(int tag, int v) {
			b.write(tag);
			return int32(4).int32(v);
		}

		Out b(int tag, int v) {
			b.write(tag);
			int32(1);
			b.write(v);
			return this;
		}

		Out raw(int tag, byte[] v) {
			b.write(tag);
			int32(v.length);
			b.writeBytes(v);
			return this;
		}

		/** Table payload / record entry: name, NUL, int32 length, value. */
		Out kv(String name, int v) {
			return cstr(name).int32(4).int32(v);
		}

		Out kv(String name, String v) {
			return cstr(name).int32(v.getBytes(StandardCharsets.UTF_8).length + 1).cstr(v);
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}

	/** A received data message, fields by tag. */
	static final class In {
		final int type;
		final Map<Integer, byte[]> f = new HashMap<>();

		In(byte[] m) {
			type = m[0] & 0xff;
			ByteBuffer bb = ByteBuffer.wrap(m, 1, m.length - 1);
			while (bb.remaining() >= 5) {
				int tag = bb.get(), len = bb.getInt();
				if (len < 0 || len > bb.remaining())
					break;
				byte[] v = new byte[len];
				bb.get(v);
				f.put(tag, v);
			}
		}

		static String text(byte[] v) {
			int n = v == null ? 0 : v.length;
			if (n > 0 && v[n - 1] == 0)
				n--;
			return n == 0 ? "" : new String(v, 0, n, StandardCharsets.UTF_8);
		}

		String s(int tag) {
			return text(f.get(tag));
		}

		int i(int tag) {
			byte[] v = f.get(tag);
			return v == null ? 0 : v.length == 1 ? v[0] : v.length >= 4 ? ByteBuffer.wrap(v).getInt() : 0;
		}
	}

	/** Reads "name NUL int32 len value" entries (table payloads). */
	static Map<String, byte[]> entries(byte[] p) {
		Map<String, byte[]> res = new HashMap<>();
		ByteBuffer bb = ByteBuffer.wrap(p);
		while (bb.remaining() >= 5) {
			int start = bb.position();
			while (bb.hasRemaining() && bb.get() != 0)
				;
			String name = new String(p, start, bb.position() - start - 1, StandardCharsets.UTF_8);
			if (bb.remaining() < 4)
				break;
			int len = bb.getInt();
			if (len < 0 || len > bb.remaining())
				break;
			byte[] v = new byte[len];
			bb.get(v);
			res.put(name, v);
		}
		return res;
	}

	// ------------------------------------------------------------------ one component connection

	static final class Conn implements Runnable {
		final Socket s;
		final String peer;
		DataInputStream in;
		OutputStream out;
		volatile long lastWrite = System.currentTimeMillis();
		volatile int alive;
		String name;
		int seq;
		boolean closed;
		final Set<String> subscribed = new HashSet<>();

		Conn(Socket s) {
			this.s = s;
			peer = s.getInetAddress().getHostAddress();
		}

		public void run() {
			try {
				in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out = new BufferedOutputStream(s.getOutputStream());
				handshake();
				synchronized (LOCK) {
					conns.add(this);
				}
				while (!s.isClosed())
					readBlock();
			} catch (IOException e) {
				// connection lost
			} finally {
				close();
			}
		}

		/** Server side of the OSP negotiation, as the engine's own accept side does it. */
		void handshake() throws IOException {
			s.setSoTimeout(16000);
			int[] req = readFlow(1, 7); // vers, key, blen, plen, multi, aliver, inter
			int maxBlock = MAX_BLOCK, maxPacket = MAX_BLOCK - 12;
			if (req[2] != 0) {
				maxBlock = Math.min(maxBlock, req[2]);
				maxPacket = Math.min(maxPacket, req[3]);
			}
			if (maxBlock == maxPacket) {
				maxBlock -= 8;
				maxPacket -= 20;
			}
			int a = Math.max(10, Math.min(ALIVE, req[6]));
			flow(2, 1, 1, 0, maxBlock, maxPacket, 1, 1, a); // version 1: no TLS
			readFlow(4, 2);
			flow(5, 0, 1, 0, 15, 2);
			alive = a;
			s.setSoTimeout(a * 2000);
		}

		int[] readFlow(int expect, int n) throws IOException {
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			int len = in.readInt(), type = in.readInt();
			if (type != expect)
				throw new IOException("unexpected flow packet " + type);
			int[] r = new int[n];
			for (int k = 0; k < n; k++)
				r[k] = in.readInt();
			in.skipBytes(len - 4 - 4 * n);
			return r;
		}

		void readBlock() throws IOException {
			in.readInt();
			int npack = in.readInt();
			for (int k = 0; k < npack; k++) {
				int type = in.readInt();
				in.readInt();
				int len = in.readInt();
				if (len < 0 || len > MAX_BLOCK)
					throw new IOException("packet too large");
				byte[] p = new byte[len];
				in.readFully(p);
				if (type == 1 && len >= 12 && ByteBuffer.wrap(p).getInt() == 6) { // close channel
					flow(7, ByteBuffer.wrap(p).getInt(4));
					s.close();
				} else if (type == 4 && len > 0) {
					try {
						handle(new In(p));
					} catch (RuntimeException e) {
						log("bad message from " + who() + ": " + e);
					}
				}
			}
		}

		synchronized void write(byte[] block) {
			try {
				out.write(block);
				out.flush();
				lastWrite = System.currentTimeMillis();
			} catch (IOException e) {
				try {
					s.close(); // the reader thread cleans up
				} catch (IOException x) {
				}
			}
		}

		void flow(int type, int... fields) {
			Out o = new Out(-1).int32(16 + 4 * fields.length).int32(1).int32(1).int32(0)
				.int32(4 + 4 * fields.length).int32(type);
			for (int v : fields)
				o.int32(v);
			write(o.bytes());
		}

		void send(Out msg) {
			byte[] m = msg.bytes();
			Out o = new Out(-1).int32(m.length + 12).int32(1).int32(4).int32(1).int32(m.length);
			o.b.writeBytes(m);
			write(o.bytes());
		}

		String who() {
			return name != null ? name : peer;
		}

		void close() {
			synchronized (LOCK) {
				if (closed)
					return;
				closed = true;
				conns.remove(this);
				for (Iterator<Comp> it = comps.values().iterator(); it.hasNext();) {
					Comp c = it.next();
					if (c.conn == this) {
						it.remove();
						push("CS_COMPONENTS", 3, c.row);
						log("unregistered " + c.row.get("ComponentName"));
					}
				}
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}

		// -------------------------------------------------------------- message handling

		void handle(In m) {
			switch (m.type) {
			case 3:
				register(m);
				break;
			case 9: // P2P request
				p2p(m);
				break;
			case 19:
				functionCall(m);
				break;
			case 23: // round-trip delay: echo
				if (m.i(0) != 0)
					send(new Out(23).b(0, 0).i(1, m.i(1)));
				break;
			case 26: // authentication step 1: a temporary token
				send(new Out(27).s(0, m.s(0)).s(1, token()).b(2, 21));
				break;
			case 28: // step 2: the credentials are not decoded; granted
				send(new Out(29).s(0, m.s(0)).s(1, issue()).b(2, 21).s(3, ""));
				break;
			case 30: // licence and its release: refused (granted 0, NOT_AVAILABLE)
			case 32:
				send(new Out(m.type + 1).s(0, m.s(0)).s(1, m.s(1)).i(2, 0).b(3, 1));
				break;
			case 36: // on-behalf unregistration: nothing is registered on behalf (that takes a licence)
				send(new Out(37).s(0, m.s(0)).s(1, m.s(1)).b(2, 8));
				break;
			default: // P2P results, unregistration notes, idles: nothing to answer
			}
		}

		void register(In m) {
			String comp = m.s(2), host = m.s(3).isEmpty() ? peer : m.s(3);
			Map<String, String> row = new LinkedHashMap<>();
			row.put("ComponentName", comp);
			row.put("UserName", m.s(0));
			row.put("Host", host);
			row.put("HostName", host);
			row.put("Port", "" + m.i(4));
			row.put("Status", "Registered");
			row.put("Type", m.s(5));
			row.put("Version", "" + m.i(6));
			row.put("ApplicationVersion", "" + m.i(7));
			row.put("StartDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
			row.put("StartTime", new SimpleDateFormat("HH:mm:ss").format(new Date()));
			row.put("RegistrationServer", D);
			row.put("Daemon", D);
			row.put("Routing", "" + m.i(10));
			row.put("PID", "" + m.i(15));
			row.put("Config", m.s(11));
			row.put("PubKey", m.s(13));
			row.put("HWInfo", m.s(14));
			row.put("Services", m.s(16));
			row.put("External", "1");
			row.put("RegMask", "" + m.i(17));
			row.put("Bridge", "" + m.i(18));
			synchronized (LOCK) {
				Comp old = comps.get(comp);
				if (comp.equals(D) || old != null && old.conn != this) { // 5: already registered
					send(new Out(4).s(0, D).b(1, 5).s(7, comp));
					log("refused " + comp + ": already registered");
					return;
				}
				Comp c = new Comp();
				c.conn = this;
				c.row = row;
				comps.put(comp, c);
				name = comp;
				push("CS_COMPONENTS", 1, row);
			}
			send(new Out(4).s(0, D).b(1, 1).i(2, 0).i(3, 0).i(4, 0).i(5, 0).s(6, D).s(7, comp).s(8, "")
				.i(9, 0).s(10, "").s(11, D).s(12, "").s(13, "").s(14, ""));
			log("registered " + comp + " at " + host + ":" + m.i(4) + " type " + m.s(5));
		}

		void p2p(In m) {
			String type = m.s(2);
			if (type.equals("MKV_REQUEST")) {
				Map<String, byte[]> p = entries(m.f.getOrDefault(3, new byte[0]));
				String table = In.text(p.get("MKV_TNAME"));
				synchronized (LOCK) {
					table(table, 4, 1, null);
					for (Map<String, String> row : rows(table))
						table(table, 1, 1, row);
					if (table.equals("CS_COMPONENTS"))
						publishFunctions();
					table(table, 5, 1, null);
					subscribed.add(table);
				}
			} else if (type.equals("MKV_SYSERR")) {
				Map<String, byte[]> p = entries(m.f.getOrDefault(3, new byte[0]));
				log("sys message from " + m.s(0) + ": " + In.text(p.get("MKV_MSG")));
			}
		}

		/** One MKV_UPDATE of a table to this component: 4 clear, 1 add, 2 update, 3 delete, 5 idle. */
		void table(String table, int action, int isDwl, Map<String, String> row) {
			Out rec = new Out(-1);
			if (row != null)
				row.forEach(rec::kv);
			byte[] r = rec.bytes();
			Out payload = new Out(-1).kv("MKV_AT", action).kv("MKV_ISDWL", isDwl).kv("MKV_TNAME", table)
				.cstr("MKV_REC").int32(r.length);
			payload.b.writeBytes(r);
			send(new Out(9).s(0, D).s(1, name == null ? "" : name).s(2, "MKV_UPDATE").i(4, ++seq).s(5, "")
				.raw(3, payload.bytes()));
		}

		void publishFunctions() {
			for (String[] f : FUNCTIONS)
				send(new Out(11).s(0, f[0]).s(1, D).s(2, D).s(3, f[1]).b(4, 5).b(5, 1).b(6, 1).s(7, "").s(8, "")
					.i(9, 0).i(10, 0).b(11, 0).i(12, 0));
			send(new Out(12).s(0, D).i(1, (int) (System.currentTimeMillis() / 1000)));
		}

		void functionCall(In m) {
			String fn = m.s(0), res;
			int err = 0;
			List<String> a = new ArrayList<>();
			try {
				byte[] types = m.f.get(5);
				ByteBuffer lens = ByteBuffer.wrap(m.f.get(6)), vals = ByteBuffer.wrap(m.f.get(7));
				for (int k = 0; k < m.i(4); k++) {
					byte[] v = new byte[lens.getInt()];
					vals.get(v);
					a.add(types[k] == 0 ? In.text(v)
						: types[k] == 1 ? "" + ByteBuffer.wrap(v).getDouble() : "" + ByteBuffer.wrap(v).getInt());
				}
				switch (fn.substring(fn.indexOf('.') + 1)) {
				case "LicFeatureAcquire":
				case "RequestOnBehalfOfFeatureLicense":
					err = 1;
					res = "1:NOT_AVAILABLE";
					break;
				case "AuthenticateCheckToken":
					synchronized (LOCK) {
						res = a.size() > 1 && tokens.contains(a.get(1)) ? "0:OK" : "1:INVALID_TOKEN";
					}
					break;
				case "checkUserEntitlement":
					res = entitled(a.get(0), a.get(5));
					break;
				case "checkUserByFeatureEntitlement":
					res = entitled(a.get(0), a.get(3));
					break;
				case "TableRwt":
				case "TableAdd":
				case "TableDel":
					res = tableFunction(fn.substring(fn.indexOf('.') + 1), a);
					break;
				default:
					err = 1;
					res = "1:NOT_SUPPORTED";
				}
			} catch (RuntimeException e) {
				err = 1;
				res = "1:WRONG_ARGS";
			}
			log(who() + " called " + fn + a + " -> " + res);
			Out o = new Out(20).s(0, fn).s(1, m.s(2)).s(2, m.s(1)).i(3, m.i(3)).b(4, err);
			if (err != 0)
				o.s(5, res);
			send(o.raw(6, new Out(-1).cstr(res).bytes()).i(7, 0));
		}
	}

	// ------------------------------------------------------------------ shared state (under LOCK)

	static String token() {
		return Long.toHexString(new Random().nextLong());
	}

	static String issue() {
		String t = token();
		synchronized (LOCK) {
			tokens.add(t);
		}
		return t;
	}

	static List<Map<String, String>> rows(String table) {
		if (!table.equals("CS_COMPONENTS"))
			return tables.getOrDefault(table, List.of());
		List<Map<String, String>> res = new ArrayList<>();
		Map<String, String> self = new LinkedHashMap<>();
		self.put("ComponentName", D);
		self.put("Host", "localhost");
		self.put("HostName", "localhost");
		self.put("Port", "-1");
		self.put("Status", "Registered");
		self.put("Type", "DM");
		self.put("RegistrationServer", D);
		self.put("Daemon", D);
		res.add(self);
		for (Comp c : comps.values())
			res.add(c.row);
		return res;
	}

	/** A live change to every registered component that asked for the table. */
	static void push(String table, int action, Map<String, String> row) {
		for (Conn c : conns)
			if (c.name != null && c.subscribed.contains(table))
				c.table(table, action, 0, row);
	}

	/** Entitlement answer from the rules file: first matching rule wins; denied if none allows. */
	static String entitled(String user, String feature) {
		for (String[] r : rules)
			if ((r[0].equals("*") || r[0].equals(user)) && (r[1].equals("*") || r[1].equals(feature)))
				return r[2].equalsIgnoreCase("allow") ? "0:ALLOW" : "1:DENY";
		return "1:DENY";
	}

	/** TableRwt (add or rewrite), TableAdd, TableDel on SYS_C_COMP / SYS_C_CONNECTION. */
	static String tableFunction(String fn, List<String> a) {
		synchronized (LOCK) {
			List<Map<String, String>> t = tables.get(a.get(0));
			String[] keys = KEYS.get(a.get(0));
			if (t == null || keys == null)
				return "1:UNKNOWN_TABLE";
			Map<String, String> row = new LinkedHashMap<>();
			for (int k = 1; k + 1 < a.size(); k += 2)
				row.put(a.get(k), a.get(k + 1));
			Map<String, String> old = null;
			for (Map<String, String> r : t)
				if (Arrays.stream(keys).allMatch(k -> Objects.equals(r.get(k), row.get(k))))
					old = r;
			if (fn.equals("TableDel")) {
				if (old == null)
					return "1:NOT_FOUND";
				t.remove(old);
				push(a.get(0), 3, old);
			} else if (old == null) {
				t.add(row);
				push(a.get(0), 1, row);
			} else if (fn.equals("TableAdd")) {
				return "1:ALREADY_EXISTS";
			} else {
				old.putAll(row);
				push(a.get(0), 2, old);
			}
			return "0:OK";
		}
	}
}
