// Stand-in for Qiniu's cloud storage service, so that Qiniu and Main run here; it is not the real service.
// Start: java stubs/StorageStub.java PORT DATA_DIR
// It listens on 127.0.0.1:PORT as the programs' HTTPS proxy (-Dhttps.proxyHost/-Dhttps.proxyPort): it answers
// CONNECT and serves TLS itself with DATA_DIR/stub.p12, which keytool makes at first start (password changeit;
// it is the programs' trust store too). It serves mkblk, mkfile and list; an object is the file
// DATA_DIR/<bucket>/<key>. Tokens and signatures are not checked.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StorageStub {
	static Path data;

	public static void main(String[] args) throws Exception {
		data = Paths.get(args[1]);
		Files.createDirectories(data);
		String password = "changeit";
		File store = data.resolve("stub.p12").toFile();
		if (!store.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "stub", "-dname", "CN=storage stand-in", "-validity", "3650",
					"-ext", "SAN=dns:*.qiniup.com,dns:*.qiniu.com,dns:*.qbox.me", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", password).inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store.toPath())) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		final HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StorageStub::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();

		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
		System.out.println("storage stand-in on port " + args[0] + ", data in " + data.toAbsolutePath());
		while (true) {
			final Socket client = proxy.accept();
			new Thread(() -> tunnel(client, https.getAddress())).start();
		}
	}

	/** Answers one CONNECT and joins the client to the HTTPS server, whatever host it named. */
	static void tunnel(Socket client, InetSocketAddress target) {
		try (Socket c = client; Socket server = new Socket(target.getAddress(), target.getPort())) {
			InputStream in = c.getInputStream();
			String head = "";
			int b;
			while (!head.endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
				head += (char) b;
			}
			if (!head.startsWith("CONNECT ")) {
				c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(UTF_8));
				return;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
			new Thread(() -> copy(in, server)).start();
			server.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
			// the connection ended
		}
	}

	static void copy(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the connection ended
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getRawPath().split("/");
		byte[] body = ex.getRequestBody().readAllBytes();
		String answer;
		if (path[1].equals("mkblk")) {
			// The block waits in a file of its own; its name is the ctx that mkfile hands back.
			Path block = Files.createTempFile(data, "block", null);
			Files.write(block, body);
			CRC32 crc = new CRC32();
			crc.update(body);
			answer = "{\"ctx\":\"" + block.getFileName() + "\",\"crc32\":" + crc.getValue() + ",\"expired_at\":"
					+ (System.currentTimeMillis() / 1000 + 86400) + "}";
		} else if (path[1].equals("mkfile")) {
			String key = null;
			for (int i = 3; i + 1 < path.length; i += 2) {
				if (path[i].equals("key")) key = decode(path[i + 1]);
			}
			// "UpToken <ak>:<sign>:<policy>", the policy's scope being "bucket" or "bucket:key".
			String policy = decode(ex.getRequestHeaders().getFirst("Authorization").split(":")[2]);
			Matcher scope = Pattern.compile("\"scope\"\\s*:\\s*\"([^\":]*)").matcher(policy);
			scope.find();
			Path file = data.resolve(scope.group(1)).resolve(key);
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				for (String ctx : new String(body, UTF_8).split(",")) {
					Files.copy(data.resolve(ctx), out);
					Files.delete(data.resolve(ctx));
				}
			}
			answer = "{\"key\":" + quote(key) + "}";
		} else if (path[1].equals("list")) {
			Map<String, String> query = new HashMap<>();
			for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
			final Path bucket = data.resolve(query.get("bucket"));
			String prefix = query.getOrDefault("prefix", "");
			List<String> items = new ArrayList<>();
			try (Stream<Path> files = Files.walk(bucket)) {
				files.filter(Files::isRegularFile).map(f -> bucket.relativize(f).toString().replace(File.separatorChar, '/'))
						.filter(k -> k.startsWith(prefix)).sorted()
						.limit(Long.parseLong(query.getOrDefault("limit", "1000")))
						.forEach(k -> items.add("{\"key\":" + quote(k) + ",\"fsize\":" + bucket.resolve(k).toFile().length() + "}"));
			}
			answer = "{\"items\":[" + String.join(",", items) + "]}";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = answer.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		// The SDK takes an answer without a request id for one that didn't come from the service.
		ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static String decode(String urlSafeBase64) {
		return new String(Base64.getUrlDecoder().decode(urlSafeBase64), UTF_8);
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
