/*
 * Stand-in for the servers the Taunton Town Guide talks to, which can't be had here. One small
 * program (run: java stubs/server/StubServer.java) listening on 127.0.0.1, TCP port 80 for HTTP,
 * TCP port 443 for HTTPS (certificate in stubs/tls/stub.p12) and UDP port 80 for ElementWave packets;
 * stubs/hosts points the app's host names at it. Each
 * answer is computed from the request and the data files in stubs/data:
 *  - the town-guide SOAP web service, over HTTPS only (updates since a date, vouchers, special offers, consumers);
 *  - the image hosts (placeholder images of one colour each for the names listed in images.tsv, 404 for others);
 *  - the council What's On and the football club RSS feeds, and a small PDF document;
 *  - the EasyTide prediction page and its graph, with high and low waters worked out for the days asked;
 *  - Google geocoding (from a gazetteer) and directions (a route encoded as Google's polyline);
 *  - Twitter's OAuth 1.0a endpoints and status update (tokens issued for any request, status echoed);
 *  - the ElementWave push backend: records and prints registrations and packets (GET /gcm/received).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {
	static Path data;
	static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	static final Map<String, String[]> consumers = Collections.synchronizedMap(new HashMap<String, String[]>());
	static final Map<String, String> twitterTokens = Collections.synchronizedMap(new HashMap<String, String>());

	public static void main(String[] args) throws Exception {
		data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
		int port = Integer.parseInt(System.getProperty("port", "80"));
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
		http.createContext("/", StubServer::handle);
		http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(System.getProperty("tlsPort", "443"))), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls(data.resolveSibling("tls").resolve("stub.p12"))));
		https.createContext("/", StubServer::handle);
		https.setExecutor(http.getExecutor());
		https.start();
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, port));
		Thread udpThread = new Thread(() -> receivePackets(udp), "udp");
		udpThread.setDaemon(true);
		udpThread.start();
		System.out.println("Stub server listening on 127.0.0.1:" + port + " (HTTP and UDP) and :" + https.getAddress().getPort() + " (HTTPS)");
	}

	/** A TLS context serving the stub's certificate for www.tgaservice.example. */
	static javax.net.ssl.SSLContext tls(Path keyStore) throws Exception {
		char[] password = "stubserver".toCharArray();
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, password);
		}
		javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	// ---------------------------------------------------------------- dispatch

	static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			String lower = path.toLowerCase();
			if (host.equals("www.tgaservice.example") && lower.equals("/tgaservice.asmx") && !(ex instanceof HttpsExchange))
				send(ex, 403, "text/plain", "The web service answers over HTTPS only");
			else if (host.equals("www.tgaservice.example") && lower.equals("/tgaservice.asmx"))
				soap(ex);
			else if (lower.startsWith("/data/images/"))
				image(ex, host, path.substring("/data/images/".length()));
			else if (host.equals("www1.tauntondeane.gov.uk") && lower.equals("/rss/hoseventsrss.xml"))
				send(ex, 200, "application/rss+xml", rss("What's On in Taunton Deane", rows("events.tsv")));
			else if (host.equals("www1.tauntondeane.gov.uk") && lower.startsWith("/docs/"))
				document(ex, path.substring("/docs/".length()));
			else if (host.equals("www.football-club.example") && (lower.equals("/rss.asp") || lower.equals("/fixturerss.asp")))
				send(ex, 200, "application/rss+xml", rss("Taunton Town FC", select(rows("football.tsv"), "Feed", lower.equals("/rss.asp") ? "news" : "fixtures")));
			else if (host.equals("easytide.ukho.gov.uk") && lower.equals("/easytide/easytide/showprediction.aspx"))
				tides(ex, query);
			else if (host.equals("easytide.ukho.gov.uk") && lower.equals("/easytide/easytide/graphimage.aspx"))
				tideGraph(ex, query);
			else if (host.equals("maps.googleapis.com") && lower.equals("/maps/api/geocode/json"))
				send(ex, 200, "application/json", geocode(query.getOrDefault("address", "")));
			else if (host.equals("maps.googleapis.com") && lower.equals("/maps/api/directions/json"))
				send(ex, 200, "application/json", directions(query.get("origin"), query.get("destination"), query.getOrDefault("mode", "driving")));
			else if (host.equals("api.twitter.com"))
				twitter(ex, lower, query);
			else if (host.equals("push.elementwave.example") && lower.startsWith("/gcm/"))
				elementWave(ex, lower.substring("/gcm/".length()));
			else
				send(ex, 404, "text/plain", "Not found");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static Map<String, String> parseForm(String raw) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return out;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return out;
	}

	// ---------------------------------------------------------------- data files

	/** The rows of a tab-separated file in stubs/data, each a map from its header's names. */
	static List<Map<String, String>> rows(String file) throws IOException {
		List<String> lines = Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8);
		String[] header = lines.get(0).split("\t", -1);
		List<Map<String, String>> out = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank())
				continue;
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < header.length; i++)
				row.put(header[i], i < cells.length ? cells[i] : "");
			out.add(row);
		}
		return out;
	}

	static List<Map<String, String>> select(List<Map<String, String>> rows, String column, String value) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : rows)
			if (row.get(column).equalsIgnoreCase(value))
				out.add(row);
		return out;
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.UK);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	// ---------------------------------------------------------------- the town-guide SOAP service

	static void soap(HttpExchange ex) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
		Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
		Element call = firstChild(body);
		Map<String, String> p = new HashMap<>();
		for (Element e = firstChild(call); e != null; e = next(e))
			p.put(e.getLocalName(), e.getTextContent());
		String method = call.getLocalName();
		String result;
		switch (method) {
		case "CheckForUpdates":
			result = String.valueOf(changedSince(p.get("appID"), p.get("lastChecked")).size());
			break;
		case "GetUpdateData":
			StringBuilder items = new StringBuilder();
			for (Map<String, String> row : changedSince(p.get("appID"), p.get("lastChecked")))
				items.append(townItem(row));
			result = items.toString();
			break;
		case "GetVouchers":
			List<Map<String, String>> vouchers = rows("vouchers.tsv");
			if (!Boolean.parseBoolean(p.get("allTowns")))
				vouchers = select(vouchers, "AppID", p.get("appID"));
			result = elements("Voucher", vouchers, "AppID");
			break;
		case "GetSpecialOffers":
			result = elements("SpecialOffer", select(rows("offers.tsv"), "AppID", p.get("appID")), "AppID");
			break;
		case "PostConsumer":
			result = postConsumer(p);
			break;
		case "UpdateConsumer":
			result = updateConsumer(p);
			break;
		default:
			String fault = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown method " + xml(method) + "</faultstring></soap:Fault>";
			send(ex, 500, "text/xml; charset=utf-8", envelope(fault));
			return;
		}
		String response = "<" + method + "Response xmlns=\"http://tempuri.org/\">"
				+ (result.isEmpty() ? "<" + method + "Result/>" : "<" + method + "Result>" + result + "</" + method + "Result>")
				+ "</" + method + "Response>";
		send(ex, 200, "text/xml; charset=utf-8", envelope(response));
	}

	static String envelope(String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ content + "</soap:Body></soap:Envelope>";
	}

	static Element firstChild(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	static Element next(Node node) {
		for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	/** The app sends dd/MM/yyyy kk:mm (UTC, hour 24 for midnight). */
	static List<Map<String, String>> changedSince(String appID, String lastChecked) throws Exception {
		Date since = format("dd/MM/yyyy kk:mm").parse(lastChecked.trim());
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : select(rows("updates.tsv"), "AppID", appID))
			if (format("yyyy-MM-dd HH:mm").parse(row.get("LastUpdated")).after(since))
				out.add(row);
		return out;
	}

	static String townItem(Map<String, String> row) throws IOException {
		Map<String, Map<String, String>> categories = new HashMap<>();
		for (Map<String, String> c : rows("categories.tsv"))
			categories.put(c.get("ID"), c);
		Map<String, Map<String, String>> sections = new HashMap<>();
		for (Map<String, String> s : rows("sections.tsv"))
			sections.put(s.get("ID"), s);
		StringBuilder out = new StringBuilder("<TownItem>");
		for (Map.Entry<String, String> field : row.entrySet()) {
			String name = field.getKey();
			if (name.equals("Combos")) {
				out.append("<SectionCategoryCombos>");
				for (String combo : field.getValue().split(",")) {
					String[] ids = combo.split(":");
					Map<String, String> s = sections.get(ids[0]), c = categories.get(ids[1]);
					out.append("<SCat><SectionID>").append(ids[0]).append("</SectionID><SectionName>").append(xml(s.get("Name")))
							.append("</SectionName><SectionAbbreviation>").append(s.get("Abbreviation")).append("</SectionAbbreviation><CategoryID>")
							.append(ids[1]).append("</CategoryID><CategoryName>").append(xml(c.get("Name"))).append("</CategoryName><CategoryImage>")
							.append(c.get("Image")).append("</CategoryImage></SCat>");
				}
				out.append("</SectionCategoryCombos>");
			} else if (name.equals("LastUpdated")) {
				out.append("<LastUpdated>").append(field.getValue().replace(' ', 'T')).append(":00</LastUpdated>");
			} else {
				out.append(field.getValue().isEmpty() ? "<" + name + "/>" : "<" + name + ">" + xml(field.getValue()) + "</" + name + ">");
			}
		}
		return out.append("</TownItem>").toString();
	}

	static String elements(String tag, List<Map<String, String>> rows, String leaveOut) {
		StringBuilder out = new StringBuilder();
		for (Map<String, String> row : rows) {
			out.append('<').append(tag).append('>');
			for (Map.Entry<String, String> field : row.entrySet()) {
				String name = field.getKey();
				if (name.equals(leaveOut))
					continue;
				out.append(field.getValue().isEmpty() ? "<" + name + "/>" : "<" + name + ">" + xml(field.getValue()) + "</" + name + ">");
			}
			out.append("</").append(tag).append('>');
		}
		return out.toString();
	}

	static final String[] CONSUMER_FIELDS = { "UserName", "Password", "FirstName", "LastName", "Email", "ReceiveEmails", "AgeRange", "Gender" };

	static String[] consumer(Map<String, String> p) {
		String[] values = new String[CONSUMER_FIELDS.length];
		for (int i = 0; i < values.length; i++)
			values[i] = p.getOrDefault(CONSUMER_FIELDS[i], "");
		return values;
	}

	static String postConsumer(Map<String, String> p) {
		String[] c = consumer(p);
		if (c[0].length() < 8 || c[4].indexOf('@') < 0)
			return "ERROR: user name or email missing";
		String guid = UUID.randomUUID().toString();
		consumers.put(guid, c);
		received.add("consumer " + guid + " " + c[0] + " " + c[4]);
		System.out.println("consumer registered: " + guid + " " + String.join(",", c));
		return guid;
	}

	static String updateConsumer(Map<String, String> p) {
		String guid = p.getOrDefault("GUID", "");
		if (!consumers.containsKey(guid))
			return "ERROR: unknown consumer " + guid;
		consumers.put(guid, consumer(p));
		received.add("consumer-update " + guid);
		return "OK";
	}

	// ---------------------------------------------------------------- image hosts and documents

	static void image(HttpExchange ex, String host, String path) throws Exception {
		String[] parts = path.split("/", 2);
		if (parts.length < 2) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String name = parts[1];
		boolean known = false;
		for (Map<String, String> image : rows("images.tsv"))
			known |= image.get("Host").equals(host) && image.get("Path").equals(path);
		if (!known) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String kind = name.toLowerCase().endsWith(".png") ? "png" : "jpg";
		BufferedImage blank = new BufferedImage(64, 64, kind.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = blank.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 256f, 0.45f, 0.75f));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(blank, kind, out);
		send(ex, 200, "image/" + (kind.equals("png") ? "png" : "jpeg"), out.toByteArray());
	}

	/** A one-page PDF naming the document. */
	static void document(HttpExchange ex, String name) throws IOException {
		String title = null;
		for (Map<String, String> row : rows("documents.tsv"))
			if (row.get("File").equals(name))
				title = row.get("Title");
		if (title == null) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String text = "BT /F1 18 Tf 72 720 Td (" + title.replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			pdf.append(String.format("%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		send(ex, 200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	// ---------------------------------------------------------------- RSS

	static String rss(String title, List<Map<String, String>> items) throws Exception {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\">\n<channel>\n<title>")
				.append(xml(title)).append("</title>\n");
		SimpleDateFormat rfc822 = format("EEE, dd MMM yyyy HH:mm:ss Z");
		for (Map<String, String> item : items) {
			out.append("<item>\n<title>").append(xml(item.get("Title"))).append("</title>\n");
			out.append("<link>").append(xml(item.get("Link"))).append("</link>\n");
			out.append("<description><![CDATA[").append(item.get("Description")).append("]]></description>\n");
			out.append("<pubDate>").append(rfc822.format(format("yyyy-MM-dd HH:mm").parse(item.get("Date")))).append("</pubDate>\n</item>\n");
		}
		return out.append("</channel>\n</rss>\n").toString();
	}

	// ---------------------------------------------------------------- tides

	static final double TIDE_PERIOD = 12.4206 * 3600000;	// the principal lunar tide, in ms
	static final double SPRING_NEAP = 14.765 * 86400000;	// from spring tide to spring tide, in ms

	static Map<String, String> port(Map<String, String> query) throws IOException {
		for (Map<String, String> row : rows("ports.tsv"))
			if (row.get("PortID").equals(query.getOrDefault("PortID", "")))
				return row;
		return null;
	}

	/** The height of the water at a time: a semidiurnal tide whose range swells and shrinks with the springs and neaps. */
	static double height(Map<String, String> port, long time) throws Exception {
		long epoch = format("yyyy-MM-dd HH:mm").parse(port.get("HighWater")).getTime();
		double mean = Double.parseDouble(port.get("MeanLevel"));
		double range = Double.parseDouble(port.get("SpringRange")) / 2;
		double spring = 0.7 + 0.3 * Math.cos(2 * Math.PI * (time - epoch) / SPRING_NEAP);
		return mean + range * spring * Math.cos(2 * Math.PI * (time - epoch) / TIDE_PERIOD);
	}

	static void tides(HttpExchange ex, Map<String, String> query) throws Exception {
		Map<String, String> port = port(query);
		if (port == null) {
			send(ex, 200, "text/html", "<html><body><p>Port not found.</p></body></html>");
			return;
		}
		int days = Math.max(1, Math.min(7, Integer.parseInt(query.getOrDefault("PredictionLength", "7"))));
		long epoch = format("yyyy-MM-dd HH:mm").parse(port.get("HighWater")).getTime();
		long today = format("yyyy-MM-dd").parse(format("yyyy-MM-dd").format(new Date())).getTime();
		StringBuilder html = new StringBuilder("<html><body>\n<span class=\"PortName\">").append(xml(port.get("Name"))).append("</span>\n");
		for (int d = 0; d < days; d++) {
			long start = today + d * 86400000L, end = start + 86400000L;
			List<String> types = new ArrayList<>(), times = new ArrayList<>(), heights = new ArrayList<>();
			// high waters fall every tide period from the epoch, low waters half a period after them
			long k = (long) Math.floor((start - epoch) / (TIDE_PERIOD / 2)) - 1;
			for (; ; k++) {
				long t = epoch + Math.round(k * TIDE_PERIOD / 2);
				if (t >= end)
					break;
				if (t < start)
					continue;
				types.add(k % 2 == 0 ? "HW" : "LW");
				times.add(format("HH:mm").format(new Date(t)));
				heights.add(String.format(Locale.UK, "%.1f m", height(port, t)));
			}
			html.append("<table class=\"HWLWTable\"><tr><th class=\"HWLWTableHeaderCell\" colspan=\"").append(types.size()).append("\">")
					.append(format("EEE d MMM").format(new Date(start))).append("</th></tr>\n<tr>");
			for (String type : types)
				html.append("<th class=\"HWLWTableHWLWCell\">").append(type).append("</th>");
			html.append("</tr>\n<tr>");
			for (String time : times)
				html.append("<td class=\"HWLWTableCell\">").append(time).append("</td>");
			html.append("</tr>\n<tr>");
			for (String h : heights)
				html.append("<td class=\"HWLWTableCell\">").append(h).append("</td>");
			html.append("</tr></table>\n");
		}
		html.append("<img src=\"GraphImage.aspx?PortID=").append(port.get("PortID")).append("&days=").append(days).append("\" />\n</body></html>\n");
		send(ex, 200, "text/html; charset=utf-8", html.toString());
	}

	static void tideGraph(HttpExchange ex, Map<String, String> query) throws Exception {
		Map<String, String> port = port(query);
		if (port == null) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		int days = Integer.parseInt(query.getOrDefault("days", "1"));
		int width = 480, height = 160;
		BufferedImage graph = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graph.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0, 90, 170));
		g.setStroke(new BasicStroke(2));
		long today = format("yyyy-MM-dd").parse(format("yyyy-MM-dd").format(new Date())).getTime();
		double top = Double.parseDouble(port.get("MeanLevel")) + Double.parseDouble(port.get("SpringRange")) / 2;
		int lastX = -1, lastY = 0;
		for (int x = 0; x < width; x++) {
			long t = today + (long) ((double) x / width * days * 86400000L);
			int y = (int) (height - 10 - height(port, t) / top * (height - 20));
			if (lastX >= 0)
				g.drawLine(lastX, lastY, x, y);
			lastX = x;
			lastY = y;
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(graph, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	// ---------------------------------------------------------------- Google geocoding and directions

	static String geocode(String address) throws IOException {
		String wanted = address.toLowerCase();
		Map<String, String> best = null;
		for (Map<String, String> place : rows("gazetteer.tsv"))
			if (wanted.contains(place.get("Name").toLowerCase()) && (best == null || place.get("Name").length() > best.get("Name").length()))
				best = place;
		// Real geocoding matches the whole address and gives several results with
		// address_components, types and place_id, while this stub gives at most one gazetteer
		// entry with only formatted_address and location, and always appends Taunton.
		if (best == null)
			return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
		return "{\"results\":[{\"formatted_address\":\"" + best.get("Name") + ", Taunton\",\"geometry\":{\"location\":{\"lat\":"
				+ best.get("Latitude") + ",\"lng\":" + best.get("Longitude") + "}}}],\"status\":\"OK\"}";
	}

	/** A route along the street grid: north or south first when walking, east or west first when driving. */
	static String directions(String origin, String destination, String mode) {
		double[] from, to;
		try {
			from = latLng(origin);
			to = latLng(destination);
		} catch (Exception e) {
			// Origin and destination must each be a "lat,lng" pair; a place name, which real
			// Google directions would geocode, fails to parse here and gives NOT_FOUND.
			return "{\"routes\":[],\"status\":\"NOT_FOUND\"}";
		}
		double[] corner = mode.equals("walking") ? new double[] { to[0], from[1] } : new double[] { from[0], to[1] };
		double metres = distance(from, corner) + distance(corner, to);
		double speed = mode.equals("walking") ? 1.4 : 8.0;
		String points = encode(new double[][] { from, corner, to });
		// The route has only an overview polyline and one leg with numeric distance and duration,
		// with no steps, bounds or text fields as real directions results have.
		return "{\"routes\":[{\"overview_polyline\":{\"points\":\"" + points.replace("\\", "\\\\") + "\"},\"legs\":[{\"distance\":{\"value\":"
				+ Math.round(metres) + "},\"duration\":{\"value\":" + Math.round(metres / speed) + "}}]}],\"status\":\"OK\"}";
	}

	static double[] latLng(String text) {
		String[] parts = text.split(",");
		return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
	}

	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Google's encoded polyline: each coordinate a zig-zag delta in 1e-5 degrees, five bits a character. */
	static String encode(double[][] points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	static void encodeValue(long value, StringBuilder out) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	// ---------------------------------------------------------------- Twitter

	static Map<String, String> oauthHeader(HttpExchange ex) {
		Map<String, String> out = new HashMap<>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth "))
			return out;
		for (String part : header.substring(6).split(",")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2)
				out.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
		}
		return out;
	}

	static void twitter(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		Map<String, String> form = "POST".equals(ex.getRequestMethod()) ? parseForm(body(ex)) : new HashMap<String, String>();
		// OAuth parameters come in the Authorization header or with the form
		Map<String, String> oauth = new HashMap<>(form);
		oauth.putAll(oauthHeader(ex));
		// Only the presence of oauth_consumer_key is checked here, whereas real Twitter verifies
		// the OAuth signature, timestamp and nonce and answers a bad one with 401 code 32.
		if (!oauth.containsKey("oauth_consumer_key")) {
			if (path.equals("/oauth/authorize") && twitterTokens.containsKey("callback:" + query.get("oauth_token"))) {
				// the user signs in and allows the app: back to its callback with a verifier
				String verifier = UUID.randomUUID().toString().substring(0, 8);
				twitterTokens.put("verifier:" + query.get("oauth_token"), verifier);
				ex.getResponseHeaders().set("Location", twitterTokens.get("callback:" + query.get("oauth_token")) + "?oauth_token="
						+ query.get("oauth_token") + "&oauth_verifier=" + verifier);
				send(ex, 302, "text/html", "<html><body>Redirecting</body></html>");
			} else {
				send(ex, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
			}
			return;
		}
		String token = "tw-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16), secret = UUID.randomUUID().toString();
		switch (path) {
		case "/oauth/request_token":
			twitterTokens.put("callback:" + token, oauth.getOrDefault("oauth_callback", "oob"));
			send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
			break;
		case "/oauth/access_token":
			String requestToken = oauth.get("oauth_token");
			if (requestToken == null || !String.valueOf(twitterTokens.get("verifier:" + requestToken)).equals(oauth.get("oauth_verifier"))) {
				send(ex, 401, "text/plain", "Invalid request token.");
				return;
			}
			// Every access token belongs to one fixed account, TauntonVisitor with id 1001,
			// whereas the real service returns the account that signed in.
			twitterTokens.put("access:" + token, "TauntonVisitor");
			send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=1001&screen_name=TauntonVisitor");
			break;
		case "/1.1/statuses/update.json":
			String user = twitterTokens.get("access:" + oauth.get("oauth_token"));
			if (user == null) {
				send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			// Any status is accepted, even an empty or repeated one, and a GET is handled like a
			// POST with no status; real Twitter requires POST and refuses a duplicate of a recent
			// tweet or one over its length limit.
			String status = form.getOrDefault("status", "");
			received.add("tweet " + user + " " + status);
			System.out.println("tweet from " + user + ": " + status);
			String now = format("EEE MMM dd HH:mm:ss Z yyyy").format(new Date());
			long id = System.currentTimeMillis();
			send(ex, 200, "application/json", "{\"created_at\":\"" + now + "\",\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\""
					+ status.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"user\":{\"id\":1001,\"id_str\":\"1001\",\"name\":\"" + user
					+ "\",\"screen_name\":\"" + user + "\",\"created_at\":\"" + now + "\"}}");
			break;
		default:
			send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	// ---------------------------------------------------------------- ElementWave

	static void elementWave(HttpExchange ex, String action) throws IOException {
		if (action.equals("received")) {
			synchronized (received) {
				send(ex, 200, "text/plain", String.join("\n", received) + "\n");
			}
			return;
		}
		Map<String, String> form = parseForm(body(ex));
		String line = action + " " + form;
		received.add(line);
		System.out.println("ElementWave " + line);
		send(ex, 200, "text/plain", "OK");
	}

	/** [type][len][APP_ID][len][USER_ID][len][device id] then the body, recorded as text and hex. */
	static void receivePackets(DatagramSocket socket) {
		byte[] buffer = new byte[2048];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] b = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
				int at = 1;
				String[] header = new String[3];
				for (int i = 0; i < 3; i++) {
					int len = b[at++];
					header[i] = new String(b, at, len, StandardCharsets.UTF_8);
					at += len;
				}
				StringBuilder hex = new StringBuilder();
				for (int i = at; i < b.length; i++)
					hex.append(String.format("%02x", b[i]));
				String line = "udp type=" + b[0] + " app=" + header[0] + " user=" + header[1] + " device=" + header[2] + " body="
						+ hex + " text=" + new String(b, at, b.length - at, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e]", ".");
				received.add(line);
				System.out.println("ElementWave " + line);
			} catch (Exception e) {
				System.out.println("bad packet: " + e);
			}
		}
	}
}
