// A stand-in replacement for the app's API server (api.service.example), plus plain stand-ins for the Twitter and Facebook endpoints the shares call; in-memory; for tests and local runs.
// Run: java stubs/server/ApiServer.java <pkcs12 keystore> <password> [port]: HTTPS on 127.0.0.1:443 (or the port given, or
// -Dport=N); JDK only; the Host header picks the service. Prints "METHOD host path -> status" per call, and temporary
// passwords, push registrations, tweets and Facebook posts.

import com.sun.net.httpserver.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
	static final String API_HOST = "api.service.example", BASE = "https://" + API_HOST, PREFIX = "/api/v1";
	static final String APP_USER = "YOUR_API_USER", APP_PASSWORD = "YOUR_API_PASSWORD";
	static final String JSON = "application/json; charset=utf-8", J = "(?:\\.json)?", MEMBER = PREFIX + "/family_members/(\\d+)";
	static final String[] SIZES = {"label", "xlarge", "large", "medium", "small"};
	static final String TWITTER_DATE = "EEE MMM dd HH:mm:ss Z yyyy";
	static final int PAGE_SIZE = 10;
	static final long PROCESSING_MILLIS = 2000;
	static final SecureRandom RANDOM = new SecureRandom();

	/** Member text fields, stored and sent under their JSON names. */
	static final List<String> TEXT = List.of("email", "first_name", "middle_name", "last_name", "beamday", "postal", "address_line1",
			"address_line2", "city", "state", "country", "bio", "gender", "birthday");

	static class Member {
		long id, spiritId, businessId;
		Long parent;
		String password, photo, pictureState = "NO_PHOTO"; // photo: image name, null for none
		boolean forceReset;
		final Map<String, String> text = new HashMap<>();

		String email() {
			return text.get("email");
		}
	}

	static class Message {
		final long id = nextMessage++;
		final String subject, body, createdAt;
		boolean read;

		Message(String subject, String body, boolean read, String createdAt) {
			this.subject = subject;
			this.body = body;
			this.read = read;
			this.createdAt = createdAt;
		}
	}

	record Preview(long id, long uploadedAt, String type, byte[] data) {
		boolean processed() {
			return System.currentTimeMillis() - uploadedAt >= PROCESSING_MILLIS;
		}
	}

	record Part(String filename, String type, byte[] data) {}

	record Raw(int code, String type, byte[] body) {}

	/** A delete's reply: 204 and no body. */
	static final Raw NO_CONTENT = new Raw(204, JSON, new byte[0]);

	static class HttpError extends RuntimeException {
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	// All state; only touched while holding the ApiServer.class lock.
	static final Map<Long, Member> members = new LinkedHashMap<>();
	static final Map<Long, String> spirits = new LinkedHashMap<>(), businesses = new LinkedHashMap<>();
	static final Map<String, Long> tokens = new HashMap<>(), invites = new HashMap<>();
	// The email each session was opened with: a session stays valid under it after an email change.
	static final Map<String, String> sessionEmails = new HashMap<>();
	static final Map<Long, Map<Long, Message>> messages = new HashMap<>();
	static final Map<Long, Preview> previews = new HashMap<>();
	static final Map<String, String> pushRegistrations = new LinkedHashMap<>(), twitterCallbacks = new HashMap<>();
	static long nextMember = 1, nextMessage = 1, nextPreview = 1, nextInvite = 1, nextTweet = 1000, nextPost = 1;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java ApiServer.java <pkcs12 keystore> <password> [port]");
			System.exit(2);
		}
		int port = args.length > 2 ? Integer.parseInt(args[2]) : Integer.getInteger("port", 443);
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		seed();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ApiServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("ApiServer listening on https://127.0.0.1:" + port + " for " + API_HOST + ", api.twitter.com, graph.facebook.com");
	}

	// ---- seed data ----

	static void seed() {
		String[] spiritNames = {"Bourbon", "Rye Whiskey", "Vodka"}, businessNames = {"Liquor Store", "Bar", "Restaurant"};
		for (int i = 0; i < 3; i++) {
			spirits.put(i + 1L, spiritNames[i]);
			businesses.put(i + 1L, businessNames[i]);
		}
		Member root = stub(null, "Johannes", "Beam", "1795-01-01");
		root.text.put("email", "root.member@example.com");
		Member davidM = stub(stub(root.id, "David", "Beam", "1820-01-01").id, "David", "Beam", "1854-01-01");
		davidM.text.put("middle_name", "M.");
		Member james = stub(davidM.id, "James", "Beam", "1894-01-01");
		james.text.put("middle_name", "B.");
		Member fred = account(stub(stub(james.id, "Jeremiah", "Beam", "1935-01-01").id, "Fred", "Noe", "1957-01-01"), "fred@example.com", "fredpass");
		fred.text.putAll(Map.of("postal", "40110", "bio", "Seventh generation."));
		Member demo = account(stub(fred.id, "Demo", "Member", "1990-05-01"), "demo@example.com", "demopass");
		demo.text.putAll(Map.of("postal", "40004", "address_line1", "1 Main Street", "city", "Clermont", "state", "KY",
				"bio", "Here for the family.", "birthday", "1980-01-31"));
		for (Member m : List.of(fred, demo)) {
			m.spiritId = 1;
			m.text.putAll(Map.of("country", "United States", "gender", "M"));
			m.photo = "member-" + m.id;
			m.pictureState = "APPROVED";
		}
		account(stub(fred.id, null, null, "2020-01-01"), "incomplete@example.com", "incompletepass");
		// Under demo: 3 children, 9 grandchildren, 2 great-grandchildren; 14 descendants, two pages.
		String[] names = {"Anna", "Ben", "Clara", "Dan", "Eve", "Finn", "Gina", "Hank", "Ivy", "Jack", "Kate", "Liam", "Mia", "Noah"};
		for (int i = 0; i < names.length; i++) {
			long parent = i < 3 ? demo.id : i < 12 ? demo.id + 2 + (i - 3) / 3 : demo.id + 5;
			stub(parent, names[i], "Member", (i < 3 ? "2010" : i < 12 ? "2020" : "2024") + "-0" + (i % 9 + 1) + "-01");
		}
		// A complete account whose password was reset: it must be changed at the next sign-in.
		Member reset = account(stub(fred.id, "Reset", "Member", "2021-01-01"), "reset.member@example.com", "resetpass");
		reset.text.putAll(Map.of("postal", "40004", "country", "United States", "birthday", "1985-02-02"));
		reset.spiritId = 1;
		reset.forceReset = true;
		Map<Long, Message> inbox = inbox(demo);
		for (Message x : List.of(
				new Message("Welcome to the family", "Welcome! Your family tree is waiting for you.", true, "2026-01-01T10:00:00.000+0000"),
				new Message("Your photo was approved", "Your label photo is approved. Share it with your friends.", false, "2026-01-02T09:30:00.000+0000"),
				new Message("A new family member", "Someone you invited has joined the family.", false, "2026-01-03T18:15:00.000+0000")))
			inbox.put(x.id, x);
	}

	static Member stub(Long parent, String first, String last, String beamday) {
		Member m = new Member();
		m.id = nextMember++;
		m.parent = parent;
		m.text.put("first_name", first);
		m.text.put("last_name", last);
		m.text.put("beamday", beamday);
		members.put(m.id, m);
		return m;
	}

	static Member account(Member m, String email, String password) {
		m.text.put("email", email);
		m.password = password;
		return m;
	}

	// ---- HTTP plumbing ----

	static class Request {
		final HttpExchange exchange;
		final String method, host, path;
		final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
		final Map<String, Part> parts = new LinkedHashMap<>();
		Object json;
		Matcher match;

		Request(HttpExchange ex) throws IOException {
			exchange = ex;
			method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			host = host(ex);
			path = ex.getRequestURI().getRawPath();
			parseForm(ex.getRequestURI().getRawQuery(), null, query);
			byte[] body = ex.getRequestBody().readAllBytes();
			if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) // the Facebook SDK gzips its form posts
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
			Matcher cs = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(type);
			Charset charset = cs.find() ? Charset.forName(cs.group(1)) : null;
			type = type.toLowerCase(Locale.ROOT);
			if (type.startsWith("multipart/")) parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), this);
			else if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, ISO_8859_1), charset, form);
			else if (type.contains("json") && body.length > 0) {
				try {
					json = new JsonReader(text(body, charset)).read();
				} catch (RuntimeException e) {
					throw new HttpError(400, "malformed JSON body");
				}
			}
		}

		boolean on(String method, String regex) {
			match = Pattern.compile(regex).matcher(path);
			return this.method.equals(method) && match.matches();
		}

		long id(int group) {
			return Long.parseLong(match.group(group));
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}
	}

	static String host(HttpExchange ex) {
		String h = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), API_HOST);
		return h.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
	}

	static void handle(HttpExchange ex) {
		String line = ex.getRequestMethod() + " " + host(ex) + " " + ex.getRequestURI();
		int code = 500;
		try (ex) {
			Raw reply;
			try {
				Request r = new Request(ex);
				Object out;
				synchronized (ApiServer.class) {
					out = switch (r.host) {
						case "api.twitter.com" -> twitter(r);
						case "graph.facebook.com" -> facebook(r);
						default -> r.path.startsWith("/images/") ? image(r) : r.path.startsWith(PREFIX + "/") ? api(r) : notFound(r);
					};
				}
				reply = out instanceof Raw raw ? raw : new Raw(200, JSON, json(out).getBytes(UTF_8));
			} catch (HttpError e) {
				reply = new Raw(e.code, JSON, json(map("error", e.getMessage())).getBytes(UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
				reply = new Raw(500, JSON, json(map("error", String.valueOf(e))).getBytes(UTF_8));
			}
			code = reply.code();
			ex.getResponseHeaders().set("Content-Type", reply.type());
			ex.sendResponseHeaders(code, reply.body().length == 0 ? -1 : reply.body().length);
			if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
		} catch (IOException e) {
			line += " (" + e + ")";
		} finally {
			System.out.println(line + " -> " + code);
		}
	}

	static Object notFound(Request r) {
		throw new HttpError(404, "no route for " + r.method + " " + r.path);
	}

	// ---- the API ----

	static Object api(Request r) {
		authenticate(r);
		if (r.on("GET", PREFIX + "/family_members" + J)) {
			String email = r.query.get("q[email_eq]");
			return members.values().stream().filter(m -> email == null || email.equalsIgnoreCase(m.email())).map(ApiServer::json).toList();
		}
		if (r.on("POST", PREFIX + "/family_members" + J)) return createAccount(r);
		if (r.on("GET", PREFIX + "/spirits" + J)) return named(spirits);
		if (r.on("GET", PREFIX + "/businesses" + J)) return named(businesses);
		if (r.on("POST", PREFIX + "/family_member_sessions" + J)) return login(r);
		if (r.on("POST", PREFIX + "/reset_password" + J)) return resetPassword(r);
		if (r.on("GET", MEMBER + J)) return json(member(r.id(1)));
		if (r.on("PUT", MEMBER + J)) return update(member(r.id(1)), r.form);
		if (r.on("GET", MEMBER + "/ancestors" + J)) return ancestors(member(r.id(1))).stream().map(ApiServer::json).toList();
		if (r.on("GET", MEMBER + "/descendants" + J)) {
			List<Member> all = descendants(member(r.id(1)));
			int from = (int) Math.min(all.size(), (Math.max(1, parseInt(r.query.get("page"), 1)) - 1L) * PAGE_SIZE);
			return all.subList(from, Math.min(all.size(), from + PAGE_SIZE)).stream().map(ApiServer::json).toList();
		}
		if (r.on("GET", MEMBER + "/messages" + J)) return map("messages", inbox(member(r.id(1))).values().stream().map(ApiServer::json).toList());
		if (r.on("GET", MEMBER + "/messages/(\\d+)" + J)) return json(message(r));
		if (r.on("PUT", MEMBER + "/messages/(\\d+)" + J)) {
			Message m = message(r);
			m.read = true;
			return json(m);
		}
		if (r.on("DELETE", MEMBER + "/messages/(\\d+)" + J)) {
			inbox(member(r.id(1))).remove(message(r).id);
			return NO_CONTENT;
		}
		if (r.on("POST", MEMBER + "/push_notification_registrations" + J)) {
			Member m = member(r.id(1));
			String id = r.form.get("registration_id");
			if (id == null || id.isEmpty()) throw new HttpError(422, "registration_id is required");
			pushRegistrations.put(id, m.id + " " + r.form.get("device_type"));
			System.out.println("  push registration " + id + " stored for member " + m.id + " (" + r.form.get("device_type") + ")");
			return map();
		}
		if (r.on("GET", MEMBER + "/push_notification_registrations" + J)) { // for tests: the member's registration ids
			String owner = member(r.id(1)).id + " ";
			return pushRegistrations.entrySet().stream().filter(e -> e.getValue().startsWith(owner)).map(Map.Entry::getKey).toList();
		}
		if (r.on("DELETE", PREFIX + "/push_notification_registrations/([^/]+)")) {
			String id = decode(r.match.group(1), null);
			System.out.println("  push registration " + id + (pushRegistrations.remove(id) != null ? " removed" : " was not registered"));
			return NO_CONTENT;
		}
		if (r.on("POST", PREFIX + "/image_previews" + J)) {
			Part raw = r.parts.get("image_preview[raw_image]");
			if (raw == null || raw.data().length == 0) throw new HttpError(422, "image_preview[raw_image] is required");
			Preview preview = new Preview(nextPreview++, System.currentTimeMillis(), imageType(raw), raw.data());
			previews.put(preview.id(), preview);
			return json(preview);
		}
		if (r.on("GET", PREFIX + "/image_previews/(\\d+)" + J)) return json(preview(r.id(1)));
		if (r.on("PUT", MEMBER + "/accept_images/(\\d+)" + J)) {
			Member m = member(r.id(1));
			Preview preview = preview(r.id(2));
			if (!preview.processed()) throw new HttpError(422, "image preview " + preview.id() + " is not processed yet");
			m.photo = "preview-" + preview.id();
			m.pictureState = "PENDING";
			return json(m);
		}
		if (r.on("POST", MEMBER + "/invites" + J)) {
			Member m = member(r.id(1));
			String code = randomString(10);
			invites.put(code, m.id);
			return map("id", nextInvite++, "url", BASE + "/invitations/" + code, "code", code, "member_id", m.id, "created_at", date("yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Date()));
		}
		return notFound(r);
	}

	static void authenticate(Request r) {
		String h = r.header("Authorization");
		if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8).split(":", 2);
				if (up.length == 2 && up[0].equals(APP_USER) && up[1].equals(APP_PASSWORD)) return;
				Member m = up.length == 2 ? members.get(tokens.get(up[1])) : null;
				if (m != null && (up[0].equalsIgnoreCase(m.email()) || up[0].equalsIgnoreCase(sessionEmails.get(up[1])))) return;
			} catch (IllegalArgumentException notBase64) {
				// refused below
			}
		}
		throw new HttpError(401, "authentication required");
	}

	static Object login(Request r) {
		Member m = accountByEmail(r.form.get("email"));
		if (m == null || !m.password.equals(r.form.get("password"))) throw new HttpError(401, "invalid email or password");
		String token = randomString(32);
		tokens.put(token, m.id);
		sessionEmails.put(token, m.email());
		return map("token", token, "family_member_id", m.id, "force_reset", m.forceReset);
	}

	static Object resetPassword(Request r) {
		Member m = accountByEmail(r.form.get("email"));
		if (m == null) throw new HttpError(404, "no account for " + r.form.get("email"));
		m.password = randomString(8);
		m.forceReset = true;
		System.out.println("  temporary password for " + m.email() + ": " + m.password);
		return json(m);
	}

	static Object createAccount(Request r) {
		if (!(r.json instanceof Map<?, ?> body) || !(body.get("member") instanceof Map<?, ?> in)) throw new HttpError(422, "a JSON body with a member object is required");
		Member m = new Member();
		m.text.put("beamday", LocalDate.now().toString());
		for (Map.Entry<?, ?> e : in.entrySet()) {
			String key = String.valueOf(e.getKey());
			Object v = e.getValue();
			if (v instanceof Map<?, ?> ref && ref.get("id") != null && key.matches("spirit|business") && !in.containsKey(key + "_id")) set(m, key + "_id", String.valueOf(ref.get("id")));
			else if (!(v instanceof Map || v instanceof List)) set(m, key, v == null ? null : String.valueOf(v));
		}
		if (m.email() == null || m.password == null) throw new HttpError(422, "email and password are required");
		m.id = nextMember++;
		m.parent = members.keySet().iterator().next(); // joins under the root member
		members.put(m.id, m);
		System.out.println("  account created: " + m.id + " " + m.email() + " (source " + body.get("source_name") + ")");
		return json(m);
	}

	static Object update(Member m, Map<String, String> form) {
		for (Map.Entry<String, String> e : form.entrySet()) {
			Matcher k = Pattern.compile("member\\[(\\w+)]").matcher(e.getKey());
			if (k.matches()) set(m, k.group(1), e.getValue());
		}
		return json(m);
	}

	/** Sets one member field by its JSON/form name; other names are ignored. */
	static void set(Member m, String key, String v) {
		switch (key) {
			case "spirit_id" -> m.spiritId = reference(v, spirits, m.spiritId);
			case "business_id" -> m.businessId = reference(v, businesses, m.businessId);
			case "email" -> {
				if (v == null || v.isBlank()) return;
				Member other = byEmail(v.trim());
				if (other != null && other != m) throw new HttpError(409, "email " + v + " has already been taken");
				m.text.put("email", v.trim());
			}
			case "password" -> {
				if (v == null || v.isEmpty()) return;
				m.password = v;
				m.forceReset = false;
			}
			default -> {
				if (TEXT.contains(key)) m.text.put(key, v);
			}
		}
	}

	/** A spirit or business id: "0" is none; an unknown or unparsable id leaves the old one. */
	static long reference(String v, Map<Long, String> known, long old) {
		long id = parseInt(v, -1);
		return id == 0 || known.containsKey(id) ? id : old;
	}

	static Member member(long id) {
		Member m = members.get(id);
		if (m == null) throw new HttpError(404, "family member " + id + " not found");
		return m;
	}

	static Member byEmail(String email) {
		return email == null ? null : members.values().stream().filter(m -> email.equalsIgnoreCase(m.email())).findFirst().orElse(null);
	}

	static Member accountByEmail(String email) {
		Member m = byEmail(email);
		return m != null && m.password != null ? m : null;
	}

	/** Parent first, then grandparent, up to the root. */
	static List<Member> ancestors(Member m) {
		List<Member> out = new ArrayList<>();
		for (Member a = m; a.parent != null && (a = members.get(a.parent)) != null; ) out.add(a);
		return out;
	}

	/** Breadth first: children, then grandchildren, and so on; each generation in id order. */
	static List<Member> descendants(Member m) {
		List<Member> out = new ArrayList<>();
		for (int i = -1; i < out.size(); i++) {
			long id = i < 0 ? m.id : out.get(i).id;
			for (Member c : members.values()) if (c.parent != null && c.parent == id) out.add(c);
		}
		return out;
	}

	static Map<Long, Message> inbox(Member m) {
		return messages.computeIfAbsent(m.id, k -> new LinkedHashMap<>());
	}

	static Message message(Request r) {
		Message x = inbox(member(r.id(1))).get(r.id(2));
		if (x == null) throw new HttpError(404, "message " + r.id(2) + " not found");
		return x;
	}

	static Preview preview(long id) {
		Preview p = previews.get(id);
		if (p == null) throw new HttpError(404, "image preview " + id + " not found");
		return p;
	}

	// ---- JSON shapes ----

	static Map<String, Object> json(Member m) {
		Map<String, Object> out = map("id", m.id, "beam", m.password != null, "processed_image", image(m.photo), "picture_state", m.pictureState,
				"force_reset", m.forceReset, "spirit_id", m.spiritId, "business_id", m.businessId, "spirit", named(spirits, m.spiritId),
				"business", named(businesses, m.businessId), "ancestors_count", ancestors(m).size(), "descendants_count", descendants(m).size());
		for (String k : TEXT) out.put(k, m.text.get(k));
		return out;
	}

	/** The photo with all its sizes; {} without a photo. */
	static Map<String, Object> image(String photo) {
		Map<String, Object> out = map();
		if (photo == null) return out;
		out.put("url", imageUrl(photo));
		for (String size : SIZES) out.put("filtered_image_" + size, map("url", imageUrl(photo + "-" + size)));
		return out;
	}

	static String imageUrl(String name) {
		return BASE + "/images/" + name + ".png";
	}

	static Map<String, Object> json(Message m) {
		return map("id", m.id, "subject", m.subject, "body", m.body, "read", m.read, "created_at", m.createdAt);
	}

	static Map<String, Object> json(Preview p) {
		Map<String, Object> out = map("id", p.id(), "processed", p.processed());
		if (p.processed()) out.put("processed_image", map("url", imageUrl("preview-" + p.id())));
		return out;
	}

	static List<Object> named(Map<Long, String> all) {
		return all.keySet().stream().map(id -> (Object) named(all, id)).toList();
	}

	static Map<String, Object> named(Map<Long, String> all, long id) {
		return all.containsKey(id) ? map("id", id, "name", all.get(id)) : null;
	}

	// ---- images (no auth): seeded photos are generated, previews are served as uploaded ----

	static Object image(Request r) throws IOException {
		if (!r.on("GET", "/images/(member|preview)-(\\d+)(?:-(label|xlarge|large|medium|small))?\\.png")) return notFound(r);
		if (r.match.group(1).equals("preview")) {
			Preview p = preview(r.id(2));
			if (!p.processed()) throw new HttpError(404, "image preview " + p.id() + " is still processing");
			return new Raw(200, p.type(), p.data());
		}
		Member m = member(r.id(2));
		String size = Objects.requireNonNullElse(r.match.group(3), "");
		int side = switch (size) { case "small" -> 80; case "medium" -> 160; case "large", "label" -> 320; default -> 480; };
		int colour = Long.hashCode(m.id * 0x9E3779B97F4A7C15L) & 0x7f7f7f | 0x404040;
		return new Raw(200, "image/png", png(side, size.equals("label") ? side / 2 : side, colour));
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) z.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		pngChunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
		pngChunk(out, "IDAT", pixels.toByteArray());
		pngChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(ISO_8859_1));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** The upload's content type, or one sniffed from the bytes when it says nothing useful. */
	static String imageType(Part p) {
		String start = new String(p.data(), 0, Math.min(4, p.data().length), ISO_8859_1);
		if (p.type() != null && p.type().startsWith("image/")) return p.type();
		return start.startsWith("\u0089PNG") ? "image/png" : start.startsWith("\u00ff\u00d8") ? "image/jpeg" : start.startsWith("GIF")
				? "image/gif" : Objects.requireNonNullElse(p.type(), "application/octet-stream");
	}

	// ---- Twitter and Facebook stand-ins ----

	static Object twitter(Request r) {
		// Any caller gets a request token here, without a check of the consumer key or the OAuth
		// signature. Twitter refuses a request that is unsigned or wrongly signed. The
		// oauth_callback, whether taken from the Authorization header or from the form, is kept
		// under the new token so the authorize step below can redirect to it.
		if (r.on("POST", "/oauth/request_token")) {
			String token = "request-" + randomString(16);
			Matcher cb = Pattern.compile("oauth_callback=\"([^\"]*)\"").matcher(Objects.requireNonNullElse(r.header("Authorization"), ""));
			String callback = cb.find() ? decode(cb.group(1), null) : r.form.get("oauth_callback");
			if (callback != null) twitterCallbacks.put(token, callback);
			return text("oauth_token=" + token + "&oauth_token_secret=" + randomString(24) + "&oauth_callback_confirmed=true");
		}
		// Twitter first shows a sign-in and approval page at this address. This stub never asks
		// the user, and the oauth_verifier it appends is random. The access-token step below does
		// not check that verifier.
		if (r.on("GET", "/oauth/(?:authorize|authenticate)")) { // what a browser would open: straight back to the app
			String token = r.query.get("oauth_token"), callback = twitterCallbacks.get(token);
			if (callback == null) throw new HttpError(404, "unknown request token");
			r.exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + randomString(12));
			return new Raw(302, "text/plain", new byte[0]);
		}
		// Twitter exchanges only a valid request token together with its matching verifier, and it
		// returns the id and screen name of the account that approved. This stub ignores both and
		// always answers for user 1, "demo". The fresh random token and secret it returns are not
		// checked by any later call.
		if (r.on("POST", "/oauth/access_token"))
			return text("oauth_token=1-" + randomString(24) + "&oauth_token_secret=" + randomString(24) + "&user_id=1&screen_name=demo");
		// Twitter answers with the user that the request is signed for and rejects unsigned calls.
		// Here any caller gets the same fixed user from twitterUser.
		if (r.on("GET", "/1.1/account/verify_credentials.json")) return twitterUser();
		// Twitter needs a signed user request and keeps the status it posts. This stub checks no
		// credentials and publishes or stores nothing. It only prints the text and any "media[]"
		// part, then returns a tweet-shaped object with the next id from nextTweet.
		if (r.on("POST", "/1.1/statuses/update(_with_media)?\\.json")) {
			String status = r.form.get("status");
			if (status == null) throw new HttpError(403, "missing status");
			Part media = r.parts.get("media[]");
			long id = nextTweet++;
			System.out.println("  tweet " + id + ": " + status + (media == null ? "" : " [media " + media.filename() + ", " + media.data().length + " bytes]"));
			return map("id", id, "id_str", String.valueOf(id), "text", status, "created_at", date(TWITTER_DATE, new Date()), "source", "web",
					"truncated", false, "in_reply_to_status_id", null, "user", twitterUser(), "entities", map("hashtags", List.of(), "urls", List.of(), "user_mentions", List.of()));
		}
		throw new HttpError(404, "Sorry, that page does not exist");
	}

	/**
	 * The user's statuses_count is the number of tweets posted through this stub since start,
	 * because nextTweet begins at 1000. For example, after two posts it reads 2. Its
	 * profile_image_url points to a member photo served by this same server, not to an image held
	 * by Twitter.
	 */
	static Map<String, Object> twitterUser() {
		return map("id", 1, "id_str", "1", "name", "Demo Member", "screen_name", "demo", "location", "", "description", "",
				"created_at", date(TWITTER_DATE, new Date(1262304000000L)), "protected", false, "verified", false, "followers_count", 0,
				"friends_count", 0, "statuses_count", nextTweet - 1000, "lang", "en", "profile_image_url", imageUrl("member-7-small"));
	}

	static Object facebook(Request r) {
		// Facebook posts to a feed only with a valid user access token that carries permission to
		// publish. This stub accepts any request on this path, with or without a version prefix
		// such as /v2.8. It drops access_token without checking it, prints the other form fields,
		// and returns a new post id of the form "1_n".
		if (r.on("POST", "(?:/v\\d+(?:\\.\\d+)?)?/me/feed")) {
			String id = "1_" + nextPost++;
			Map<String, String> posted = new LinkedHashMap<>(r.form);
			posted.remove("access_token");
			System.out.println("  facebook post " + id + ": " + posted);
			return map("id", id);
		}
		return new Raw(404, JSON, json(map("error", map("message", "Unknown path components: " + r.path, "type", "OAuthException", "code", 2500))).getBytes(UTF_8));
	}

	// ---- small helpers: JSON, forms, multipart ----

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Raw text(String s) {
		return new Raw(200, "text/plain; charset=utf-8", s.getBytes(UTF_8));
	}

	static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	static String randomString(int length) {
		String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return b.toString();
	}

	static String date(String pattern, Date d) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** In the given charset, else UTF-8, else (not valid UTF-8) ISO-8859-1. */
	static String text(byte[] bytes, Charset charset) {
		if (charset != null) return new String(bytes, charset);
		try {
			return UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, ISO_8859_1);
		}
	}

	/** name=value&...; a name without "=" gets a null value. (Apache's form entity sends ISO-8859-1 without saying so.) */
	static void parseForm(String s, Charset charset, Map<String, String> into) {
		if (s == null) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) into.put(decode(eq < 0 ? pair : pair.substring(0, eq), charset), eq < 0 ? null : decode(pair.substring(eq + 1), charset));
		}
	}

	static String decode(String s, Charset charset) {
		return text(URLDecoder.decode(s, ISO_8859_1).getBytes(ISO_8859_1), charset);
	}

	/** multipart/form-data: every part goes to parts; plain fields also to form. */
	static void parseMultipart(byte[] body, String contentType, Request into) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!b.find()) throw new HttpError(400, "multipart body without a boundary");
		for (String chunk : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int end = chunk.indexOf("\r\n\r\n");
			if (chunk.startsWith("--") || end < 0) continue;
			String headers = chunk.substring(0, end), data = chunk.substring(end + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			String name = attribute(headers, "name"), filename = attribute(headers, "filename");
			Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(headers);
			if (name == null) continue;
			Part part = new Part(filename, type.find() ? type.group(1) : null, data.getBytes(ISO_8859_1));
			into.parts.put(name, part);
			if (filename == null) into.form.put(name, text(part.data(), null));
		}
	}

	static String attribute(String headers, String name) {
		Matcher m = Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	/** JSON text, ASCII only (\\u escapes), so any client charset reads it right. */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		writeJson(b, o);
		return b.toString();
	}

	static void writeJson(StringBuilder b, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
		else if (o instanceof Map<?, ?> || o instanceof Collection<?>) {
			boolean isMap = o instanceof Map<?, ?>;
			b.append(isMap ? '{' : '[');
			String sep = "";
			for (Object x : isMap ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
				b.append(sep);
				sep = ",";
				if (x instanceof Map.Entry<?, ?> e && isMap) {
					writeJson(b, String.valueOf(e.getKey()));
					b.append(':');
					x = e.getValue();
				}
				writeJson(b, x);
			}
			b.append(isMap ? '}' : ']');
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	/** Just enough JSON for request bodies: objects as LinkedHashMap, arrays as List, Long or Double numbers. */
	static class JsonReader {
		final String s;
		int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object read() {
			Object v = value();
			if (next('\0') || i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
			return v;
		}

		Object value() {
			if (next('{')) {
				Map<String, Object> m = new LinkedHashMap<>();
				if (next('}')) return m;
				do {
					String key = string();
					expect(':');
					m.put(key, value());
				} while (next(','));
				expect('}');
				return m;
			}
			if (next('[')) {
				List<Object> l = new ArrayList<>();
				if (next(']')) return l;
				do l.add(value()); while (next(','));
				expect(']');
				return l;
			}
			if (s.charAt(i) == '"') return string();
			for (String word : new String[]{"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			if (n.matches("-?\\d+")) return Long.valueOf(n);
			return Double.valueOf(n);
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"'; ) {
				if (c != '\\') b.append(c);
				else if ((c = s.charAt(i++)) == 'u') {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else b.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
			}
			return b.toString();
		}

		/** Skips white space, then takes c if it comes next. */
		boolean next(char c) {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!next(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
		}
	}
}
