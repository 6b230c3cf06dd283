package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's code server (/remote/service.aspx) on a free port of 127.0.0.1, with
 * its brands and codes from codes.txt beside this file. A GET answers 200. A POST of mode=1 and
 * type=0 answers the brands of class cid, type=2 the codes of brand bid for search mode mid;
 * rows are split by \u0001 and columns by \u0000, and an empty body means there are none. A
 * record a test adds to records is served as it stands, with the fields it has.
 */
public class CodeServer {
	private final HttpServer server;
	public final List<String> records;

	public CodeServer() throws IOException {
		records = Files.readAllLines(Paths.get("stubs/standin/codes.txt"), StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote/service.aspx", this::handle);
		server.start();
	}

	/** What Sys.UpdateHost is set to. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		StringBuilder body = new StringBuilder();
		if (ex.getRequestMethod().equals("POST")) {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			boolean brands = "0".equals(form.get("type"));
			for (String line : records) {
				String[] f = line.split("\t");
				boolean match = brands
						? f[0].equals("B") && f[1].equals(form.get("cid"))
						: f[0].equals("C") && f[1].equals(form.get("cid")) && f[2].equals(form.get("bid")) && f[3].equals(form.get("mid"));
				if ("1".equals(form.get("mode")) && match) {
					if (body.length() > 0) body.append('\u0001');
					body.append(String.join("\u0000", Arrays.copyOfRange(f, brands ? 1 : 4, f.length)));
				}
			}
		}
		byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
