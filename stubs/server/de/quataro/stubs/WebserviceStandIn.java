// Stand-in for the app's content webservice (index.php?id=1&tx_webservice_pi1[type]=...): contact, app functions, sleep tips, music and its song files.
package de.quataro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves 127.0.0.1:port. POST /index.php?...tx_webservice_pi1%5Btype%5D=type with a form body:
 * contact (name, email, message) is stored and answers {"status":"success"}; appfunctions
 * (language=de or en), sleeptips and music answer the JSON arrays InternalStorage reads. Any other
 * type answers 500 with a text body, which is no JSON, so the app takes its error path.
 * Song links and tip images point at the Host the app asked (so a port carries over) and are
 * served by GET: /fileadmin/music/name.wav is a sine tone (8 kHz, mono, 8 bit) computed here,
 * /fileadmin/tips/name.svg a small picture.
 */
public class WebserviceStandIn {

	static final String SONGS = "/fileadmin/music/", IMAGES = "/fileadmin/tips/";

	/** title, uid, sorting, text */
	static final List<String[]> FUNCTIONS_EN = Arrays.asList(
		new String[] { "Connecting the bed", "1", "1", "Open Connection and pick your bed. A new bed is taught in by pressing its teach-in button and then Search." },
		new String[] { "Moving the bed", "2", "2", "Hold an arrow on the control screen: the part of the bed moves as long as you touch it." },
		new String[] { "Memory positions", "3", "3", "Bring the bed into a position you like and store it under Memory. One tap brings it back." },
		new String[] { "Light and heating", "4", "4", "Beds with a lamp or a heating show extra screens to switch them and set level and timer." });
	static final List<String[]> FUNCTIONS_DE = Arrays.asList(
		new String[] { "Bett verbinden", "11", "1", "Öffnen Sie Verbindung und wählen Sie Ihr Bett. Ein neues Bett lernen Sie an, indem Sie seine Anlerntaste drücken und dann Suchen." },
		new String[] { "Bett bewegen", "12", "2", "Halten Sie einen Pfeil auf der Steuerung gedrückt: Der Teil des Betts fährt, solange Sie ihn berühren." },
		new String[] { "Memory-Positionen", "13", "3", "Fahren Sie das Bett in eine Lage, die Ihnen gefällt, und speichern Sie sie unter Memory. Ein Tipp holt sie zurück." },
		new String[] { "Licht und Heizung", "14", "4", "Betten mit Lampe oder Heizung zeigen eigene Seiten, um sie zu schalten und Stufe und Zeit einzustellen." });
	/** title, uid, sorting, bodytext, image name; a bodytext of 10 characters or fewer marks a header row */
	static final List<String[]> TIPS = Arrays.asList(
		new String[] { "Before sleep", "101", "1", "", "" },
		new String[] { "Keep a rhythm", "102", "2", "Go to bed and get up at about the same time every day, also at the weekend.", "clock" },
		new String[] { "Light meals", "103", "3", "Eat your last big meal two to three hours before you go to bed.", "plate" },
		new String[] { "Wind down", "104", "4", "Put screens away half an hour before sleep and read or listen to quiet music instead.", "book" },
		new String[] { "The bedroom", "105", "5", "", "" },
		new String[] { "Cool and dark", "106", "6", "A room of 16 to 18 degrees with dark curtains helps you fall asleep.", "moon" },
		new String[] { "Raise the head", "107", "7", "A slightly raised head part eases breathing; store the position as a memory.", "bed" });
	/** album titles; SONG rows name the album by index */
	static final List<String> ALBUMS = Arrays.asList("Evening Calm", "Deep Sleep");
	/** album index, uid, title, file name, tone in Hz */
	static final List<String[]> SONG = Arrays.asList(
		new String[] { "0", "201", "Soft Waves", "soft_waves", "440" },
		new String[] { "0", "202", "Quiet Forest", "quiet_forest", "523" },
		new String[] { "0", "203", "Twilight", "twilight", "587" },
		new String[] { "1", "204", "Night Sky", "night_sky", "330" },
		new String[] { "1", "205", "Slow Breath", "slow_breath", "392" });

	private final HttpServer server;
	private final List<Map<String, String>> messages = new CopyOnWriteArrayList<Map<String, String>>();
	/** file that contact messages are appended to, or null */
	private String messageFile;

	private WebserviceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} finally {
					ex.close();
				}
			}
		});
	}

	/** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
	public static WebserviceStandIn start(int port) throws IOException {
		WebserviceStandIn ws = new WebserviceStandIn(port);
		ws.server.start();
		return ws;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The contact messages received so far (name, email, message), oldest first. */
	public List<Map<String, String>> messages() {
		return messages;
	}

	/** Serves on port 80 or args[0] until killed; contact messages are also appended to contact-messages.txt. */
	public static void main(String[] args) throws Exception {
		WebserviceStandIn ws = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		ws.messageFile = "contact-messages.txt";
		System.out.println("WebserviceStandIn on 127.0.0.1:" + ws.port());
		Thread.currentThread().join();
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		if ("POST".equals(ex.getRequestMethod()) && "/index.php".equals(path)) {
			Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String json = answer(form(ex.getRequestURI().getRawQuery()).get("tx_webservice_pi1[type]"), body, host);
			if (json == null) send(ex, 500, "text/plain", "unknown type".getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if ("GET".equals(ex.getRequestMethod())) {
			for (String[] s : SONG) {
				if (path.equals(SONGS + s[3] + ".wav")) {
					send(ex, 200, "audio/wav", wav(Integer.parseInt(s[4])));
					return;
				}
			}
			for (String[] t : TIPS) {
				if (t[4].length() > 0 && path.equals(IMAGES + t[4] + ".svg")) {
					String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='300' height='120'><rect width='300' height='120' fill='#1d3557'/>"
							+ "<text x='150' y='68' font-size='28' fill='#f1faee' text-anchor='middle'>" + t[4] + "</text></svg>";
					send(ex, 200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		}
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The JSON answer for type, or null for an unknown type. */
	private String answer(String type, Map<String, String> body, String host) throws IOException {
		StringBuilder sb = new StringBuilder("[");
		if ("contact".equals(type)) {
			Map<String, String> m = new HashMap<String, String>();
			for (String k : new String[] { "name", "email", "message" }) m.put(k, body.get(k));
			messages.add(m);
			if (messageFile != null) {
				FileWriter w = new FileWriter(messageFile, StandardCharsets.UTF_8, true);
				w.write(m.get("name") + " <" + m.get("email") + ">: " + m.get("message") + "\n");
				w.close();
			}
			return "{\"status\":\"success\"}";
		} else if ("appfunctions".equals(type)) {
			for (String[] f : "de".equals(body.get("language")) ? FUNCTIONS_DE : FUNCTIONS_EN)
				sb.append(sb.length() > 1 ? "," : "").append("{\"title\":").append(q(f[0])).append(",\"uid\":").append(f[1])
						.append(",\"sorting\":").append(f[2]).append(",\"text\":").append(q(f[3])).append('}');
		} else if ("sleeptips".equals(type)) {
			for (String[] t : TIPS)
				sb.append(sb.length() > 1 ? "," : "").append("{\"title\":").append(q(t[0])).append(",\"uid\":").append(t[1])
						.append(",\"sorting\":").append(t[2]).append(",\"bodytext\":").append(q(t[3]))
						.append(",\"image\":").append(q(t[4].length() == 0 ? "" : "http://" + host + IMAGES + t[4] + ".svg")).append('}');
		} else if ("music".equals(type)) {
			for (int a = 0; a < ALBUMS.size(); a++) {
				sb.append(a > 0 ? "," : "").append("{\"title\":").append(q(ALBUMS.get(a))).append(",\"songs\":[");
				int sorting = 0;
				for (String[] s : SONG) {
					if (Integer.parseInt(s[0]) != a) continue;
					sb.append(sorting > 0 ? "," : "").append("{\"uid\":").append(s[1]).append(",\"title\":").append(q(s[2]))
							.append(",\"sorting\":").append(++sorting).append(",\"link\":").append(q("http://" + host + SONGS + s[3] + ".wav")).append('}');
				}
				sb.append("]}");
			}
		} else {
			return null;
		}
		return sb.append(']').toString();
	}

	/** A JSON string; non-ASCII is written as \\u escapes so the reader's charset does not matter. */
	static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** Decodes a form-encoded text (query or body) into its fields. */
	static Map<String, String> form(String text) {
		Map<String, String> m = new HashMap<String, String>();
		if (text == null) return m;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** A 400 ms sine tone of hz as WAV: PCM, 8000 Hz, mono, 8 bit unsigned. */
	static byte[] wav(int hz) {
		int n = 3200, rate = 8000;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF header, fmt chunk (PCM, 1 channel, rate, bytes per second, block align 1, 8 bit), data chunk
		b.put(ascii("RIFF")).putInt(36 + n).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * hz * i / rate))));
		return b.array();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
