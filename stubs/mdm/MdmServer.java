/*
 * A plain stand-in for the AuditPro MDM server (the real server cannot be had here), JDK only.
 * It answers the SOAP 1.1 methods that the app calls, from what it was sent, and prints one line per call.
 *
 * Run:   java stubs/mdm/MdmServer.java PORT [--https] [--password PASSWORD] [--dir FOLDER]
 * Point the app's MDM server field at http://127.0.0.1:PORT/mdm (https:// with --https, which serves
 * TLS with a self-signed certificate made at start by the JDK's keytool, written as FOLDER/mdm.cer for the
 * device to trust). Each line typed on standard input (SCAN, BACKUP, RESTORE) is queued as a command.
 * Scans received are written into FOLDER.
 */
package mdm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MdmServer {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	// The devices that enrolled, by sID
	public final Set<String> devices = Collections.synchronizedSet(new HashSet<>());
	// The files backed up per sID: {sFileName, sFilePath, sFileHash, sFileData}
	public final Map<String, List<String[]>> backups = new ConcurrentHashMap<>();
	// Queued commands: {iID, sCommand}
	private final List<String[]> commands = new ArrayList<>();
	private final String password;
	private final File dir;
	private final HttpServer server;

	public MdmServer(int port, boolean https, String password, File dir) throws Exception {
		this.password = password;
		this.dir = dir;
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (https) {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSigned(dir)));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// Queues a command with the next id
	public synchronized void queue(String command) {
		commands.add(new String[] { String.valueOf(commands.size() + 1), command });
	}

	private synchronized String[] commandAfter(int lastId) {
		for (String[] command : commands) {
			if (Integer.parseInt(command[0]) > lastId)
				return command;
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try (InputStream in = exchange.getRequestBody()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
			Element request = children((Element) envelope.getElementsByTagNameNS(ENV, "Body").item(0)).get(0);
			Map<String, String> p = new LinkedHashMap<>();
			for (Element child : children(request))
				p.put(child.getLocalName(), child.getTextContent());
			String method = request.getLocalName();
			System.out.println(method + " " + p.get("sID"));
			answer = "<" + method + "Response xmlns=\"http://auditpro.cz/\"><" + method + "Result>"
					+ answer(method, p) + "</" + method + "Result></" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soap:Fault>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
				+ answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// The result element's content for a call
	private String answer(String method, Map<String, String> p) throws Exception {
		String id = p.get("sID");
		List<String[]> files = backups.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<>()));
		switch (method) {
		case "GetAuthType":
			return password == null ? "0" : "1";
		case "Enroll":
			if (password != null && !sha1(sha1(password) + id).equals(p.get("sPwd")))
				return "Wrong password";
			devices.add(id);
			return "OK";
		case "DisEnroll":
			devices.remove(id);
			return "OK";
		case "MDMSCAN":
			Files.write(new File(dir, new File(p.get("sSCANName")).getName()).toPath(),
					Base64.getMimeDecoder().decode(p.get("sSCANFile")));
			return "OK";
		case "BackupFile":
			files.add(new String[] { p.get("sFileName"), p.get("sFilePath"), p.get("sFileHash"), p.get("sFileData") });
			return "OK";
		case "BackupFilesList":
			StringBuilder list = new StringBuilder();
			for (String[] f : files)
				list.append("<BackupFile>").append(fields(f, 3)).append("</BackupFile>");
			return list.toString();
		case "RestoreFile":
			for (String[] f : files) {
				if (f[0].equals(p.get("sFileName")) && f[1].equals(p.get("sFilePath")))
					return fields(f, 4);
			}
			throw new IOException("No such file");
		case "GetCommand":
			String[] command = commandAfter(Integer.parseInt(p.get("iLastID")));
			return command == null ? "" : "<iID>" + command[0] + "</iID><sCommand>" + command[1] + "</sCommand>";
		default:
			throw new IOException("Unknown method " + method);
		}
	}

	private static String fields(String[] f, int count) {
		String[] names = { "sFileName", "sFilePath", "sFileHash", "sFileData" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append("<" + names[i] + ">" + escape(f[i]) + "</" + names[i] + ">");
		return sb.toString();
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				list.add((Element) node);
		}
		return list;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String sha1(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	// A TLS context with a self-signed certificate made now by the JDK's keytool, written to dir/mdm.cer
	private static SSLContext selfSigned(File dir) throws Exception {
		File store = File.createTempFile("mdm", ".p12");
		store.delete();
		char[] pass = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "mdm", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
		keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, pass);
		}
		store.delete();
		Files.write(new File(dir, "mdm.cer").toPath(), keyStore.getCertificate("mdm").getEncoded());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public static void main(String[] args) throws Exception {
		List<String> a = List.of(args);
		int i = a.indexOf("--password");
		int d = a.indexOf("--dir");
		MdmServer server = new MdmServer(Integer.parseInt(args[0]), a.contains("--https"), i < 0 ? null : a.get(i + 1),
				new File(d < 0 ? "." : a.get(d + 1)));
		System.out.println("MDM stand-in on " + (a.contains("--https") ? "https" : "http") + "://127.0.0.1:" + server.port() + "/mdm");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.trim().isEmpty())
				server.queue(line.trim());
		}
	}
}
