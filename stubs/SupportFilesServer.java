/*
 * Stand-in, for runs on this machine, of the two servers that DrabeTix calls and that can't be reached here:
 * the support files server (drabetix.base_url) and the GDC data API (drabetix.gdc_api_link).
 *   java stubs/SupportFilesServer.java PORT [FOLDER]
 * GET /NAME serves FOLDER/NAME (default: src/main/resources/distributed_supportFiles) with its Last-Modified date;
 * GET /data/UUID sends stubs/data/UUID.maf gzipped, named by a Content-Disposition header; anything else is 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPOutputStream;

public class SupportFilesServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args.length > 1 ? args[1] : "src/main/resources/distributed_supportFiles");
		File data = new File("stubs/data");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/data/")) {
				File maf = new File(data, path.substring(6) + ".maf");
				if (!maf.isFile()) {
					send(exchange, 404, null);
					return;
				}
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + maf.getName() + ".gz");
				exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, 0);
				GZIPOutputStream out = new GZIPOutputStream(exchange.getResponseBody());
				out.write(Files.readAllBytes(maf.toPath()));
				out.close();
				return;
			}
			File file = new File(folder, path.substring(1));
			if (path.contains("..") || !file.isFile()) {
				send(exchange, 404, null);
				return;
			}
			exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
					Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".txt") ? "text/plain" : "application/octet-stream");
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		});
		server.start();
		System.out.println("Serving " + folder + " and " + data + "/ on http://127.0.0.1:" + port + "/");
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
