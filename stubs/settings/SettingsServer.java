// Stand-in of the ad settings server, on this machine: not the real server. It answers every request
// with the settings file it is given, lines ended by CR LF and every character XOR 0x1D, the form that
// Bomda's LoadThread reads, and neither prints nor keeps the address it was asked for. The JVM's HTTP
// proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=PORT) sends the fetch here.
// Run: java -cp target/classes settings.SettingsServer PORT FILE
package settings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SettingsServer {

	public static HttpServer start(int port, String text) throws IOException {
		StringBuilder served = new StringBuilder();
		for (char c : String.join("\r\n", text.split("\r?\n")).toCharArray()) served.append((char) (c ^ 0x1D));
		byte[] body = served.toString().getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		System.out.println("settings stand-in on 127.0.0.1:" + args[0]);
	}
}
