/*
 * A small stand-in for the imageboard site's server, for tests and the start command: the real
 * site can't be reached from here. Run as `java stubs/SiteStub.java`; it listens on 127.0.0.1:80
 * and keeps boards, threads and files in memory, starting empty. stubs/hosts points the site's
 * host name at it. It serves board pages, thread pages, files and captcha pictures (each code is
 * also printed here), takes posts (multipart) and deletions (form), and answers errors with the
 * site's error page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SiteStub {
	static final int PAGE = 10, SHOWN = 5;
	static final String[] DAYS = { "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб" };
	static final String[] MONTHS = { "января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
			"сентября", "октября", "ноября", "декабря" };
	/** The seven segments of a digit as x, y, width, height; bit i of DIGITS lights segment i. */
	static final int[][] SEGMENTS = { { 0, 0, 16, 3 }, { 13, 0, 3, 16 }, { 13, 15, 3, 15 }, { 0, 27, 16, 3 },
			{ 0, 15, 3, 15 }, { 0, 0, 3, 16 }, { 0, 14, 16, 3 } };
	static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	public static class Post {
		int id;
		String board, name, text, file, password;
		long time = System.currentTimeMillis();
		Post thread;
		final List<Post> replies = new ArrayList<>();
	}

	/** Opening posts of each board, last bumped first. */
	final Map<String, List<Post>> threads = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	/** The last captcha code of each "board/key". */
	public final Map<String, String> codes = new HashMap<>();
	private final Random random = new Random();
	private int next = 1;

	public static void main(String[] args) throws IOException {
		new SiteStub().start();
	}

	public HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher m;
		if ((m = Pattern.compile("/cgi-bin/captcha\\.pl/(\\w+)/").matcher(path)).matches()) {
			captcha(exchange, m.group(1), exchange.getRequestURI().getQuery().replace("key=", ""));
		} else if ((m = Pattern.compile("/cgi-bin/wakaba\\.pl/(\\w+)/").matcher(path)).matches()) {
			Map<String, String> fields = fields(exchange);
			String error = "post".equals(text(fields, "task")) ? post(m.group(1), fields) : delete(m.group(1), fields);
			html(exchange, 200, error == null ? "<html><body><p>Готово.</p></body></html>"
					: "<html><body><h1 style=\"text-align: center\">Ошибка: " + error + "<br /><br /><a href=\"/"
							+ m.group(1) + "/\">Назад</a></h1></body></html>");
		} else if ((m = Pattern.compile("/(\\w+)/(?:src|thumb)/([\\w.]+)").matcher(path)).matches()
				&& files.containsKey(m.group(1) + "/" + m.group(2))) {
			// In this stub a /thumb/ request returns the same stored upload bytes as /src/, with
			// no smaller picture made, unlike an imageboard site, which serves a reduced thumbnail
			// there.
			send(exchange, 200, "application/octet-stream", files.get(m.group(1) + "/" + m.group(2)));
		} else if ((m = Pattern.compile("/(\\w+)/res/(\\d+)\\.html").matcher(path)).matches()
				&& find(m.group(1), Integer.parseInt(m.group(2))) != null
				&& find(m.group(1), Integer.parseInt(m.group(2))).thread == null) {
			html(exchange, 200, "<html><body>" + thread(find(m.group(1), Integer.parseInt(m.group(2))), true) + "</body></html>");
		} else if ((m = Pattern.compile("/(\\w+)/(?:(\\d+)\\.html)?").matcher(path)).matches()) {
			List<Post> list = list(m.group(1));
			int from = m.group(2) == null ? 0 : Integer.parseInt(m.group(2)) * PAGE;
			if (from > 0 && from >= list.size()) {
				html(exchange, 404, "<html><body>404</body></html>");
				return;
			}
			StringBuilder page = new StringBuilder("<html><body><form>");
			for (Post t : list.subList(from, Math.min(from + PAGE, list.size())))
				page.append(thread(t, false)).append("<hr />");
			html(exchange, 200, page.append("</form></body></html>").toString());
		} else {
			html(exchange, 404, "<html><body>404</body></html>");
		}
	}

	List<Post> list(String board) {
		return threads.computeIfAbsent(board, b -> new ArrayList<>());
	}

	public Post find(String board, int id) {
		for (Post t : list(board)) {
			if (t.id == id)
				return t;
			for (Post r : t.replies)
				if (r.id == id)
					return r;
		}
		return null;
	}

	/** Fields as fields() gives them; returns the error message, or null when the post is stored. */
	public String post(String board, Map<String, String> fields) {
		String parent = text(fields, "parent");
		Post thread = parent.isEmpty() ? null : find(board, Integer.parseInt(parent));
		String code = codes.remove(board + "/" + (thread == null ? "mainpage" : "res" + thread.id));
		if (code == null || !code.equals(text(fields, "captcha")))
			return "Введён неверный код подтверждения.";
		byte[] file = fields.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
		if (thread == null && file.length == 0)
			return "Для нового треда нужна картинка.";
		Post post = new Post();
		post.id = next++;
		post.board = board;
		post.name = text(fields, "nya1").isEmpty() ? "Аноним" : text(fields, "nya1");
		post.text = text(fields, "nya4");
		post.password = text(fields, "password");
		if (file.length > 0) {
			String name = fields.get("filename");
			post.file = post.id + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
			files.put(board + "/" + post.file, file);
		}
		if (thread != null) {
			post.thread = thread;
			thread.replies.add(post);
			list(board).remove(thread);
		}
		list(board).add(0, thread == null ? post : thread);
		return null;
	}

	String delete(String board, Map<String, String> fields) {
		Post post = find(board, Integer.parseInt(text(fields, "delete")));
		if (post == null)
			return "Пост не найден.";
		if (!post.password.equals(text(fields, "password")))
			return "Неверный пароль для удаления.";
		if (post.thread == null)
			list(board).remove(post);
		else
			post.thread.replies.remove(post);
		return null;
	}

	/** Form or multipart fields, each value kept as its raw bytes in ISO-8859-1. */
	static Map<String, String> fields(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type.startsWith("multipart/")) {
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : body.split(Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(part);
				if (head < 0 || !name.find())
					continue;
				fields.put(name.group(1), part.substring(head + 4, part.length() - 2));
				if (name.group(2) != null)
					fields.put("filename", name.group(2));
			}
		} else {
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
			}
		}
		return fields;
	}

	static String text(Map<String, String> fields, String name) {
		return new String(fields.getOrDefault(name, "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	void captcha(HttpExchange exchange, String board, String key) throws IOException {
		String code = String.format("%05d", random.nextInt(100000));
		codes.put(board + "/" + key, code);
		System.out.println("captcha /" + board + "/ " + key + ": " + code);
		BufferedImage image = new BufferedImage(130, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 130; ++x)
			for (int y = 0; y < 40; ++y)
				image.setRGB(x, y, 0xFFFFFF);
		for (int i = 0; i < 5; ++i)
			for (int s = 0; s < 7; ++s)
				if ((DIGITS[code.charAt(i) - '0'] >> s & 1) != 0)
					for (int x = 0; x < SEGMENTS[s][2]; ++x)
						for (int y = 0; y < SEGMENTS[s][3]; ++y)
							image.setRGB(7 + i * 24 + SEGMENTS[s][0] + x, 5 + SEGMENTS[s][1] + y, 0x000000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	/** An opening post with its replies: all of them, or the last few after the omitted line. */
	String thread(Post t, boolean whole) {
		StringBuilder b = new StringBuilder("<div id=\"thread-" + t.id + "\">");
		b.append(file(t)).append(label(t, "filetitle", "postername"));
		b.append("<blockquote>").append(markup(t)).append("</blockquote>");
		int hidden = whole ? 0 : Math.max(0, t.replies.size() - SHOWN), images = 0;
		for (Post r : t.replies.subList(0, hidden))
			images += r.file == null ? 0 : 1;
		if (hidden > 0)
			b.append("<span class=\"omittedposts\">Пропущено ").append(hidden).append(" сообщений")
					.append(images > 0 ? " и " + images + " изображений" : "").append(".</span>");
		for (Post r : t.replies.subList(hidden, t.replies.size())) {
			b.append("<table><tbody><tr><td id=\"reply").append(r.id).append("\">")
					.append(label(r, "replytitle", "commentpostername")).append(file(r))
					.append("<blockquote>").append(markup(r)).append("</blockquote></td></tr></tbody></table>");
		}
		return b.append("</div>").toString();
	}

	static String file(Post p) {
		return p.file == null ? "" : "<a target=\"_blank\" href=\"/" + p.board + "/src/" + p.file + "\">" + p.file
				+ "</a><img src=\"/" + p.board + "/thumb/" + p.file + "\" />";
	}

	static String label(Post p, String titleClass, String nameClass) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(p.time);
		return String.format("<label><span class=\"%s\"></span> <span class=\"%s\">%s</span> %s %d %s %d %tT</label>",
				titleClass, nameClass, escape(p.name), DAYS[c.get(Calendar.DAY_OF_WEEK) - 1], c.get(Calendar.DAY_OF_MONTH),
				MONTHS[c.get(Calendar.MONTH)], c.get(Calendar.YEAR), c);
	}

	/** The board's markup of a post's text, on one line. */
	static String markup(Post p) {
		StringBuilder b = new StringBuilder();
		boolean quote = true;
		for (String line : escape(p.text).split("\r?\n")) {
			line = line.replaceAll("(https?://[^\\s<&]+)", "<a href=\"$1\" rel=\"nofollow\">$1</a>")
					.replaceAll("&gt;&gt;(\\d+)", "<a href=\"/" + p.board + "/res/" + (p.thread == null ? p : p.thread).id
							+ ".html#$1\" onclick=\"highlight($1)\">&gt;&gt;$1</a>")
					.replaceAll("%%(.+?)%%", "<span class=\"spoiler\">$1</span>")
					.replaceAll("\\*\\*(.+?)\\*\\*", "<strong>$1</strong>")
					.replaceAll("\\*(.+?)\\*", "<em>$1</em>")
					.replaceAll("`(.+?)`", "<code>$1</code>");
			if (!quote)
				b.append("<br />");
			quote = line.startsWith("&gt;");
			b.append(quote ? "<blockquote class=\"unkfunc\">" + line + "</blockquote>" : line);
		}
		return b.toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void html(HttpExchange exchange, int status, String html) throws IOException {
		send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
