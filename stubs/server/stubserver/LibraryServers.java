/*
 * Stand-in for the two servers that the app talks to, which cannot be had here: the library's seat and
 * ID-card server ("clicker" server, app.univ.example, its upload files also under talvimex.example) and
 * the library system's open API (lib.univ.example). One small HTTP server on 127.0.0.1:80 answers by Host;
 * stubs/hosts points the three names at it. Every answer is computed from stubs/data.json and from the
 * request, and what requests change is kept while it runs. The campus sign-in service (SSO) is a plain
 * stand-in page of the same server, and so is each page that the app opens in its web views.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryServers {
	private static final String CLICKER = "app.univ.example", LIBRARY = "lib.univ.example", UPLOADS = "talvimex.example";
	private static HttpServer server;
	private static JSONObject data;
	private static final String NO_MEMBER = "사용자 정보를 찾을 수 없습니다.";

	/** Brings the servers up once and (re)loads their data, so that each caller starts from the data file. */
	public static synchronized void start() throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (server == null) {
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			ExecutorService threads = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "library-servers");
				t.setDaemon(true);
				return t;
			});
			ServerSocket front = new ServerSocket(80, 50, loopback);
			server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			server.createContext("/", LibraryServers::handle);
			server.setExecutor(threads);
			server.start();
			threads.execute(() -> {
				while (true) {
					try {
						Socket client = front.accept();
						threads.execute(() -> relay(client, threads));
					} catch (IOException e) {
						return;
					}
				}
			});
		}
	}

	/**
	 * A phone's HTTP client sends the characters that a URL may not hold (such as "<>") percent-encoded;
	 * the JVM's sends them as they are, and the JDK's server refuses them. The front on port 80 encodes each
	 * request line as the phone would and hands the connection on (one request each: answers close it).
	 */
	private static void relay(Socket client, ExecutorService threads) {
		try (Socket in = client; Socket back = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
			InputStream request = in.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = request.read()) != -1 && b != '\n';) {
				if (b > ' ' && b < 127 && b != '<' && b != '>' && b != '"' && "{}|\\^`".indexOf(b) < 0 || b == ' ' || b == '\r') line.write(b);
				else line.writeBytes(String.format("%%%02X", b).getBytes(StandardCharsets.US_ASCII));
			}
			back.getOutputStream().write(line.toByteArray());
			back.getOutputStream().write('\n');
			threads.execute(() -> {
				try {
					request.transferTo(back.getOutputStream());
				} catch (IOException e) {
					// the answer has been relayed and the connection closed
				}
			});
			back.getInputStream().transferTo(in.getOutputStream());
		} catch (IOException e) {
			// the phone went away
		}
	}

	/** The current data, with what requests have changed. */
	public static synchronized JSONObject data() {
		return data;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(params(new String(body, StandardCharsets.UTF_8)));
		} else if (type.startsWith("multipart/form-data")) {
			params.putAll(multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")));
		}
		Answer answer;
		try {
			synchronized (LibraryServers.class) {
				String path = exchange.getRequestURI().getPath();
				answer = host.equals(CLICKER) ? clicker(path, params) : host.equals(LIBRARY) ? library(path, params)
						: host.equals(UPLOADS) && path.startsWith("/LibtechUpload/") ? image(path) : null;
			}
		} catch (JSONException e) {
			answer = new Answer(500, "text/plain", e.toString());
		}
		if (answer == null) answer = new Answer(404, "text/plain", "not found");
		if (answer.location != null) exchange.getResponseHeaders().set("Location", answer.location);
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(answer.status, answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	// ---- the clicker server ----

	private static Answer clicker(String path, Map<String, String> p) throws JSONException {
		switch (path) {
		case "/Clicker/LibraryLogin":
			return json(login(account(p.get("userid"), plain(p.get("userpass")))));
		case "/Clicker/SsoLogin":
			return json(login(find("accounts", "ssoId", ssoDecrypt(p.get("ssoid")))));
		case "/SSO/Login":
			return ssoPage(p);
		case "/PushService":
			JSONObject user = byId(p.get("userid"));
			if (user == null) return text("fail");
			user.put("pushId", p.getOrDefault("pushid", ""));
			return text("success");
		case "/Clicker/IdcardInformation":
			return json(idcard(p, false));
		case "/Clicker/IdcardRequest":
			return json(idcard(p, true));
		case "/Clicker/IdcardStop":
			return json(idcardStop(p));
		case "/Clicker/GetReadingRoomBriefList":
			return json(readingRooms(p.get("groupcode")));
		case "/Clicker/BeaconCommunication":
			return json(beacon(p));
		case "/Clicker/SeatExtend":
			return json(seatExtend(p));
		case "/Clicker/getSpaceRoomList/":
			return json(studyRooms());
		case "/Clicker/GetBookData":
			return xml(p.get("strType").equals("LendDepart") ? departBooks(p.get("userid")) : books(p.get("strType")));
		case "/Clicker/InsertBeaconPopupTime":
			return record("popupVisits", p.get("userid"), p.get("type"));
		case "/Clicker/KaistUserConfirmGate":
			return record("gateChecks", p.get("userid"), "");
		case "/PushService/GetMyPushMessageList":
			return json(pushMessages(p.get("Userid"), Integer.parseInt(p.getOrDefault("p", "1"))));
		case "/Clicker/SetUserPushTypeReception":
			return json(setting("pushTypes", p));
		case "/Clicker/SetUserBeaconStatus":
			return json(setting("beaconStatus", p));
		case "/Clicker/SetUserBeaconTypeReception":
			return json(setting("beaconTypes", p));
		default:
			for (String page : PAGES) {
				if (path.equals(page) || path.startsWith(page + "/")) return memberPage(page, path.substring(page.length()), p);
			}
			return path.startsWith("/LibtechUpload/") || path.startsWith("/BookCover/") ? image(path) : null;
		}
	}

	/** The pages that the app opens in its web views (seat, NFC and QR search, study rooms, reservations, gate, chat). */
	private static final String[] PAGES = { "/Clicker/UserSeatMobile", "/Clicker/MySeatMobile", "/Rfid/SearchQR", "/Rfid/Search",
			"/Clicker/UserpublicobjectsActionMobile", "/Clicker/myclickermobile", "/Clicker/WiseGateOpen", "/Clicker/ClickerChatting" };

	/** A plain page: which page it is, what was asked (in the address or as room id or section), and whose it is. */
	private static Answer memberPage(String page, String rest, Map<String, String> p) throws JSONException {
		Map<String, String> q = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		q.putAll(p);
		JSONObject account = account(plain(q.get("userid")), plain(q.getOrDefault("userpass", "").replace("＆", "&")));
		String asked = (rest.replaceFirst("^/", "") + " " + q.getOrDefault("id", "") + " " + q.getOrDefault("spacesection", "")).trim();
		return new Answer(200, "text/html; charset=utf-8", "<html><body>" + element("h1", page.substring(page.lastIndexOf('/') + 1))
				+ element("p", asked) + element("p", account == null ? NO_MEMBER : account.getString("name"))
				+ "</body></html>");
	}

	/** A page (50 to a page) of the member's push messages, with how many there are. */
	private static JSONObject pushMessages(String userid, int page) throws JSONException {
		JSONArray all = data.getJSONArray("pushMessages"), list = new JSONArray();
		int count = 0;
		for (int i = 0; i < all.length(); i++) {
			JSONObject message = all.getJSONObject(i);
			if (!message.getString("user").equals(userid)) continue;
			if (count++ / 50 + 1 != page) continue;
			list.put(new JSONObject().put("PushMsgId", message.getString("id")).put("PushStringId", message.getString("date"))
					.put("PushStringTitle", message.getString("title")).put("PushStringMessage", message.getString("message")));
		}
		return new JSONObject().put("pushMsgCount", count).put("_MyPushData", list);
	}

	/** Stores one of the member's choices (what pushes and beacon notices to receive). */
	private static JSONObject setting(String name, Map<String, String> p) throws JSONException {
		JSONObject account = byId(p.get("userid"));
		if (account == null) return new JSONObject().put("result", "fail");
		account.put(name, p.getOrDefault("type", ""));
		return new JSONObject().put("result", "success");
	}

	/** A visit that the server records: who, what, when. */
	private static Answer record(String list, String userid, String type) throws JSONException {
		if (!data.has(list)) data.put(list, new JSONArray());
		data.getJSONArray(list).put(new JSONObject().put("userid", userid).put("type", type).put("time", System.currentTimeMillis()));
		return text("success");
	}

	/** A library list of books (NewBook, BestBook, MustReadBook). */
	private static String books(String list) throws JSONException {
		StringBuilder xml = new StringBuilder("<libtechs>");
		JSONArray books = data.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject book = books.getJSONObject(i);
			if (!book.getString("list").equals(list)) continue;
			xml.append("<libtech>").append(element("strTitle", book.getString("title"))).append(element("strAuthor", book.getString("author")))
					.append(element("strIssue", book.getString("publisher"))).append(element("strIssueYear", book.getString("year")))
					.append(element("strimageUrl", cover(book))).append("</libtech>");
		}
		return xml.append("</libtechs>").toString();
	}

	/** The books recommended for the member's department. */
	private static String departBooks(String userid) throws JSONException {
		JSONObject account = byId(userid);
		StringBuilder xml = new StringBuilder("<libtechs>");
		JSONArray books = data.getJSONArray("departBooks");
		for (int i = 0; account != null && i < books.length(); i++) {
			JSONObject book = books.getJSONObject(i);
			if (!book.getString("depart").equals(account.getString("depart"))) continue;
			xml.append("<libtech>").append(element("TITLE", book.getString("title"))).append(element("AUTHOR", book.getString("author")))
					.append(element("PUBLISHER", book.getString("publisher"))).append(element("strimageUrl", cover(book)))
					.append(element("LOCATION_NAME", book.getString("location"))).append("</libtech>");
		}
		return xml.append("</libtechs>").toString();
	}

	private static String cover(JSONObject book) throws JSONException {
		return book.getString("cover").isEmpty() ? "" : "http://" + CLICKER + "/BookCover/" + book.getString("cover") + ".png";
	}

	// ---- the library system's open API ----

	private static Answer library(String path, Map<String, String> p) throws JSONException {
		switch (path) {
		case "/openapi/notice":
			StringBuilder xml = new StringBuilder("<rss><channel>");
			JSONArray notices = data.getJSONArray("notices");
			for (int i = 0; "list".equals(p.get("verb")) && i < notices.length(); i++) {
				JSONObject notice = notices.getJSONObject(i);
				xml.append("<item>").append(element("content_id", notice.getString("id"))).append(element("title", notice.getString("title")))
						.append(element("author", notice.getString("author"))).append("</item>");
			}
			return xml(xml.append("</channel></rss>").toString());
		case "/openAPI/outLoginCheck.do":
			// the app asks with "app<>" and the minute it asks in; the key it gets is good for its requests
			if (!String.valueOf(p.get("key")).matches("app<>\\d{12}")) return xml("<DATA></DATA>");
			String key = java.util.UUID.randomUUID().toString();
			if (!data.has("apiKeys")) data.put("apiKeys", new JSONObject());
			data.getJSONObject("apiKeys").put(key, p.get("key"));
			return xml("<DATA>" + element("KEY", key) + "</DATA>");
		case "/openAPI/rfidLoanBookInfoX.do":
			return xml(loanResult(p, false));
		case "/openAPI/rfidLoanBookXII.do":
			return xml(loanResult(p, true));
		default:
			return null;
		}
	}

	/** Whether the member may borrow the book with that registration number; with lend, the loan itself. */
	private static String loanResult(Map<String, String> p, boolean lend) throws JSONException {
		String why = "";
		JSONObject book = find("libraryBooks", "regNo", p.get("argAcsNO"));
		if (!data.has("apiKeys") || !data.getJSONObject("apiKeys").has(String.valueOf(p.get("key")))) {
			why = "인증키가 올바르지 않습니다.";
		} else if (byId(p.get("argLibUserID")) == null) {
			why = "이용자 정보가 없습니다.";
		} else if (book == null) {
			why = "등록되지 않은 도서입니다.";
		} else if (!book.getString("loanedTo").isEmpty()) {
			why = "이미 대출 중인 도서입니다.";
		} else if (lend) {
			book.put("loanedTo", p.get("argLibUserID"));
		}
		return "<resultSet>" + element("Success", String.valueOf(why.isEmpty())) + element("Message", why) + "</resultSet>";
	}

	/** A placeholder picture for an upload or a book cover: one solid square, its colour from its name. */
	private static Answer image(String path) {
		java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 56, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 56; y++) picture.setRGB(x, y, 0x404040 | (path.hashCode() & 0xBFBFBF));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(picture, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Answer(200, "image/png", png.toByteArray());
	}

	/** The study rooms, in their order. */
	private static JSONObject studyRooms() throws JSONException {
		JSONArray rooms = data.getJSONArray("studyRooms");
		JSONObject[] sorted = new JSONObject[rooms.length()];
		for (int i = 0; i < rooms.length(); i++) sorted[i] = rooms.getJSONObject(i);
		java.util.Arrays.sort(sorted, java.util.Comparator.comparingInt(room -> Integer.parseInt(room.optString("order"))));
		JSONArray list = new JSONArray();
		for (JSONObject room : sorted) {
			list.put(new JSONObject().put("l_id", room.getString("id")).put("l_room_name", room.getString("name"))
					.put("l_room_name_eng", room.getString("nameEng")).put("l_order", room.getString("order")));
		}
		return new JSONObject().put("_SpaceList", list);
	}

	/** The reading rooms of a library, with their seat counts. */
	private static JSONObject readingRooms(String group) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray rooms = data.getJSONArray("readingRooms");
		for (int i = 0; i < rooms.length(); i++) {
			JSONObject room = rooms.getJSONObject(i);
			if (!room.getString("group").equals(group)) continue;
			JSONArray seats = room.getJSONArray("seats");
			int occupied = 0;
			for (int s = 0; s < seats.length(); s++) {
				if (!seats.getJSONObject(s).getString("user").isEmpty()) occupied++;
			}
			int percentage = seats.length() == 0 ? 0 : occupied * 100 / seats.length();
			JSONObject entry = new JSONObject().put("l_id", room.getString("id")).put("l_room_name", room.getString("name"))
					.put("l_room_name_eng", room.getString("nameEng")).put("l_order", room.getString("order"))
					.put("l_count", String.valueOf(seats.length())).put("l_occupied", String.valueOf(occupied))
					.put("l_absent", String.valueOf(seats.length() - occupied)).put("l_open_mode", room.getString("mode"))
					.put("l_percentage", percentage + "%").put("l_percentage_integer", String.valueOf(percentage))
					.put("l_class", "readingroom").put("l_location_note", room.getString("location")).put("l_tooltip", "")
					.put("l_ip_group_permit", room.getString("ipPermit"));
			if (!room.getString("beaconGroup").isEmpty()) {
				entry.put("l_group_code", room.getString("beaconGroup")).put("l_flag_beacon_validation", "true");
			}
			list.put(entry);
		}
		return new JSONObject().put("_Model_lg_clicker_reading_room_brief_list", list);
	}

	/** What a library beacon is for: its room and task, and the member's seat there. */
	private static JSONObject beacon(Map<String, String> p) throws JSONException {
		JSONArray beacons = data.getJSONArray("beacons");
		for (int i = 0; i < beacons.length(); i++) {
			JSONObject beacon = beacons.getJSONObject(i);
			if (!beacon.getString("major").equals(p.get("major")) || !beacon.getString("minor").equals(p.get("minor"))) continue;
			JSONObject answer = new JSONObject().put("l_communication_status", "1").put("l_communication_task", beacon.getString("task"))
					.put("l_communication_message", beacon.getString("message"))
					.put("l_communication_clicker_group_code", beacon.getString("group"))
					.put("l_communication_beacon_id", beacon.getString("beaconId")).put("l_communication_clicker_type", "readingroom");
			JSONArray rooms = data.getJSONArray("readingRooms");
			for (int r = 0; r < rooms.length(); r++) {
				JSONObject room = rooms.getJSONObject(r);
				if (!room.getString("beaconGroup").equals(beacon.getString("group"))) continue;
				answer.put("l_communication_clicker_id", room.getString("id")).put("l_communication_clicker_roomname", room.getString("name"))
						.put("l_communication_clicker_group_roomname", room.getString("name"));
				JSONObject seat = find(room.getJSONArray("seats"), "user", p.get("userid"));
				if (seat != null) answer.put("l_communication_on_seat", seat.getString("no"));
			}
			return answer;
		}
		return new JSONObject().put("l_communication_status", "0");
	}

	/** Extends the member's seat by four hours, from one hour before its end. */
	private static JSONObject seatExtend(Map<String, String> p) throws JSONException {
		JSONObject answer = new JSONObject();
		if (account(p.get("userid"), plain(p.get("userpass"))) == null) {
			return answer.put("l_communication_status", "1").put("l_communication_message", NO_MEMBER);
		}
		JSONArray rooms = data.getJSONArray("readingRooms");
		for (int r = 0; r < rooms.length(); r++) {
			JSONObject seat = find(rooms.getJSONObject(r).getJSONArray("seats"), "user", p.get("userid"));
			if (seat == null) continue;
			if (seat.getInt("remain") > 60) {
				return answer.put("l_communication_status", "3").put("l_communication_message",
						"연장은 이용 종료 1시간 전부터 가능합니다.<br />남은 시간: " + seat.getInt("remain") + "분");
			}
			seat.put("remain", 240);
			return answer.put("l_communication_status", "0").put("l_communication_message", "");
		}
		return answer.put("l_communication_status", "2").put("l_communication_message", "배정된 좌석이 없습니다.");
	}

	/** The mobile ID card of an account, as this phone sees it; with register, this phone is registered for it. */
	private static JSONObject idcard(Map<String, String> p, boolean register) throws JSONException {
		JSONObject account = account(p.get("userid"), plain(p.get("userpass")));
		String phone = plain(p.get("phonekey"));
		JSONObject answer = new JSONObject().put("libtechAccountErrorMessage", "");
		if (account == null) {
			return answer.put("libtechAccountSuccess", "0").put("libtechAccountLogon", "fail")
					.put("libtechAccountErrorMessage", NO_MEMBER);
		}
		String registered = account.getString("phoneKey");
		if (register) {
			if (!registered.isEmpty() && !registered.equals(phone)) {
				return answer.put("libtechAccountLogon", "registered")
						.put("libtechAccountErrorMessage", "이미 다른 스마트폰이 등록되어 있습니다.");
			}
			account.put("phoneKey", phone);
			registered = phone;
			answer.put("libtechAccountLogon", "ok").put("libtechAccountPhoneNumber", account.getString("phone"))
					.put("libtechAccountUrl", "").put("libtechAccountDepart", account.getString("depart"))
					.put("libtechAccountDepartName", account.getString("departName"))
					.put("libtechAccountStatuscode", account.getString("statusCode"))
					.put("libtechAccountUserlevel", account.getString("userLevel")).put("libtechAccountEmail", account.getString("email"))
					.put("libtechAccountProfileimage", "").put("libtechAccountStatusMessage", account.getString("userStatus"))
					.put("libtechAccountFlagidcard", "Y").put("libtechAccountNickname", account.getString("name"));
		}
		return answer.put("libtechAccountSuccess", "1").put("libtechAccountPhoneUid", registered)
				.put("libtechAccountPhoneValid", !registered.isEmpty() && registered.equals(phone) ? "1" : "0")
				.put("libtechAccountUseridQr", account.getString("qrId")).put("libtechAccountName", account.getString("name"))
				.put("libtechAccountEngName", account.getString("engName")).put("libtechAccountUserid", account.getString("userid"))
				.put("libtechAccountSystemlevel", account.getString("systemLevel"));
	}

	/** Ends the registration of the asking phone. */
	private static JSONObject idcardStop(Map<String, String> p) throws JSONException {
		JSONObject account = account(p.get("userid"), plain(p.get("userpass")));
		JSONObject answer = new JSONObject().put("libtechAccountSuccess", "0");
		if (account == null) return answer.put("libtechAccountErrorMessage", NO_MEMBER);
		if (!account.getString("phoneKey").equals(plain(p.get("phonekey")))) {
			return answer.put("libtechAccountErrorMessage", "등록한 휴대폰에서만 해제할 수 있습니다.");
		}
		account.put("phoneKey", "");
		return answer.put("libtechAccountSuccess", "1").put("libtechAccountErrorMessage", "");
	}

	/** The login answer: the account's libtechAccount* fields, or why not. */
	private static JSONObject login(JSONObject account) throws JSONException {
		JSONObject answer = new JSONObject();
		if (account == null) {
			return answer.put("libtechAccountLogon", "fail").put("libtechAccountErrorMessage", "아이디 또는 비밀번호가 맞지 않습니다.");
		}
		return answer.put("libtechAccountLogon", "ok").put("libtechAccountErrorMessage", "")
				.put("libtechAccountUserid", account.getString("userid")).put("libtechAccountPassword", account.getString("password"))
				.put("libtechAccountName", account.getString("name")).put("libtechAccountPhoneNumber", account.getString("phone"))
				.put("libtechAccountDepart", account.getString("depart")).put("libtechAccountDepartName", account.getString("departName"))
				.put("libtechAccountSystemlevel", account.getString("systemLevel")).put("libtechAccountStatuscode", account.getString("statusCode"))
				.put("libtechAccountUserlevel", account.getString("userLevel")).put("libtechAccountUserstatus", account.getString("userStatus"))
				.put("libtechAccountAdmin", account.getString("admin"));
	}

	/** The campus sign-in page: a form that, for a known account, sends the browser back with its SSO id. */
	private static Answer ssoPage(Map<String, String> p) throws JSONException {
		String returnUrl = p.getOrDefault("returnUrl", "");
		String message = "";
		if (p.containsKey("userid")) {
			JSONObject account = account(p.get("userid"), p.get("password"));
			if (account != null) {
				Answer redirect = new Answer(302, "text/plain", "");
				redirect.location = returnUrl + (returnUrl.contains("?") ? "&" : "?") + "ssoid=" + encode(account.getString("ssoId"));
				return redirect;
			}
			message = "<p>아이디 또는 비밀번호가 맞지 않습니다.</p>";
		}
		return new Answer(200, "text/html; charset=utf-8", "<html><body><h1>Portal sign-in</h1>" + message
				+ "<form method=\"post\" action=\"/SSO/Login\"><input type=\"hidden\" name=\"returnUrl\" value=\""
				+ returnUrl.replace("\"", "&quot;") + "\"><input name=\"userid\"><input name=\"password\" type=\"password\">"
				+ "<button>Sign in</button></form></body></html>");
	}

	// ---- accounts ----

	/** The entry of a data list whose field has that value. */
	private static JSONObject find(String list, String field, String value) throws JSONException {
		return find(data.getJSONArray(list), field, value);
	}

	/** The entry of a list (a data list, or one inside an entry, such as a room's seats) whose field has that value. */
	private static JSONObject find(JSONArray entries, String field, String value) throws JSONException {
		for (int i = 0; i < entries.length(); i++) {
			if (entries.getJSONObject(i).getString(field).equals(value)) return entries.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject byId(String userid) throws JSONException {
		return find("accounts", "userid", userid);
	}

	private static JSONObject account(String userid, String password) throws JSONException {
		JSONObject account = byId(userid);
		return account != null && account.getString("password").equals(password) ? account : null;
	}

	// ---- the app's encodings (protocol) ----

	/** A value as the app sends it, with its padding encoding taken off when it has one. */
	static String plain(String value) {
		String start = "AiZdoAGnNMyVmibRH", stop = "HvEDbxxKwrtyHTJLbxzu";
		if (value == null || !value.startsWith(start)) return value;
		String padded = value.substring(start.length(), value.length() - stop.length());
		StringBuilder reversed = new StringBuilder();
		for (int i = 0, at = 0; at < padded.length(); i++) {
			reversed.append(padded.charAt(at));
			at += i % 2 == 0 ? 4 : 3;
		}
		return reversed.reverse().toString();
	}

	/** The SSO id as the app sends it: AES in CBC mode under the app's key, in Base64. */
	private static String ssoDecrypt(String value) {
		try {
			byte[] key = new byte[16];
			byte[] text = "ENCRYPTION_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
			System.arraycopy(text, 0, key, 0, Math.min(16, text.length));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	// ---- HTTP ----

	private static class Answer {
		final int status;
		final String type;
		final byte[] body;
		String location;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Answer(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Answer json(JSONObject json) {
		return new Answer(200, "application/json; charset=utf-8", json.toString());
	}

	private static Answer xml(String xml) {
		return new Answer(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	private static Answer text(String text) {
		return new Answer(200, "text/plain; charset=utf-8", text);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty()) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static Map<String, String> multipart(byte[] body, String boundary) {
		Map<String, String> params = new HashMap<>();
		for (String part : new String(body, StandardCharsets.UTF_8).split("--" + boundary)) {
			int name = part.indexOf("name=\""), head = part.indexOf("\r\n\r\n");
			if (name < 0 || head < 0) continue;
			params.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4).replaceAll("\r\n$", ""));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
