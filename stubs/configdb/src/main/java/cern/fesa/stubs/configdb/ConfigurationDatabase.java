/*
 * Stand-in for the framework's configuration database, both environments: INT (https://db-int.example/) and
 * PRO (https://db-pro.example/), the REST addresses of LabConstants that LabDataBaseManager talks to. It listens
 * on port 443 of the address the two host names resolve to (the hosts file handed to the JVM with
 * -Djdk.net.hosts.file), tells the environment by the Host header, and keeps what is exported in a folder:
 *
 *   <store>/<INT|PRO>/equipment-model/<class>/<version>.design     class designs
 *   <store>/<INT|PRO>/deploy-unit/<deploy unit>/<version>.deploy   deploy units
 *   <store>/<INT|PRO>/instantiation-unit/<server>.instance         instances, with the device IDs it assigned
 *   <store>/<INT|PRO>/instantiation-unit/<server>.promotion        the last promotion of a server and its flags
 *
 * Under fesa/client/v1/ it answers:
 *   POST equipment-model/                         a design (XML); 201
 *   POST deploy-unit/                             a deploy unit (XML); 409 while one of its classes is not stored
 *   POST deploy-unit/<du>/instantiation-unit/     an instance (XML); 201 with {"<device>": <ID>, ...}; 409 while its
 *                                                 deploy unit is not stored, while the server is stored for another
 *                                                 deploy unit or version (promote it first), or for a device ID the
 *                                                 database does not hold for that server
 *   GET  deploy-unit/<du>/instantiation-unit/     [{"serverName": ..., "version": ...}, ...]
 *   POST deploy-unit/promotion?serverName=&version=&allowUnusedMapping=&allowDefaultEvent=&allowChangeCustomTypes=
 *                                                 moves a stored instance to another stored version of its deploy unit
 * Refusals carry {"error": "..."}. Its first start writes a self-signed certificate for both names
 * (<store>/keystore.p12) and a trust store that holds it (<store>/truststore.jks, for javax.net.ssl.trustStore).
 *
 * Usage: java -Djdk.net.hosts.file=<hosts> -cp <classes> cern.fesa.stubs.configdb.ConfigurationDatabase <store>
 */
package cern.fesa.stubs.configdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The configuration database stand-in: an HTTPS server over a folder.
 */
public final class ConfigurationDatabase {

	private static final String INT_HOST = "db-int.example";
	private static final String PRO_HOST = "db-pro.example";
	private static final int PORT = 443;
	private static final String PREFIX = "/fesa/client/v1/";
	private static final String PASSWORD = "changeit";
	private static final String DEVICES = "/instantiation-unit/classes/*/*[self::device-instance or self::global-instance]";

	private final Path store;
	private final List<HttpsServer> servers = new ArrayList<>();

	private ConfigurationDatabase(Path store) {
		this.store = store;
	}

	/**
	 * Starts the database over the given folder (created if missing) and returns it.
	 */
	public static ConfigurationDatabase start(Path store) throws Exception {
		Files.createDirectories(store);
		ConfigurationDatabase database = new ConfigurationDatabase(store);
		SSLContext ssl = database.sslContext();
		Set<InetAddress> addresses = new LinkedHashSet<>(List.of(InetAddress.getByName(INT_HOST), InetAddress.getByName(PRO_HOST)));
		for (InetAddress address : addresses) {
			HttpsServer server = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext(PREFIX, database::handle);
			server.start();
			database.servers.add(server);
			System.out.println("Configuration database on https://" + address.getHostAddress() + ":" + PORT + PREFIX + ", store " + store);
		}
		return database;
	}

	/**
	 * Stops listening.
	 */
	public void stop() {
		servers.forEach(s -> s.stop(0));
	}

	public static void main(String[] args) throws Exception {
		start(Path.of(args[0]));
	}

	private SSLContext sslContext() throws Exception {
		Path keystore = store.resolve("keystore.p12");
		if (!Files.exists(keystore)) {
			Path certificate = store.resolve("certificate.pem");
			keytool("-genkeypair", "-alias", "configdb", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
					"CN=" + INT_HOST, "-ext", "SAN=dns:" + INT_HOST + ",dns:" + PRO_HOST, "-keystore", keystore.toString(),
					"-storetype", "PKCS12", "-storepass", PASSWORD);
			keytool("-exportcert", "-rfc", "-alias", "configdb", "-keystore", keystore.toString(), "-storepass", PASSWORD,
					"-file", certificate.toString());
			Files.deleteIfExists(store.resolve("truststore.jks"));
			keytool("-importcert", "-noprompt", "-alias", "configdb", "-file", certificate.toString(), "-keystore",
					store.resolve("truststore.jks").toString(), "-storetype", "JKS", "-storepass", PASSWORD);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		return ssl;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + command);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status;
		String answer;
		try {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
			Path environment = store.resolve(host.equals(PRO_HOST) ? "PRO" : "INT");
			String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
			String method = exchange.getRequestMethod();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (!host.equals(INT_HOST) && !host.equals(PRO_HOST)) {
				throw new Refusal(404, "unknown database " + host);
			} else if (method.equals("POST") && path.length == 1 && path[0].equals("equipment-model")) {
				answer = design(environment, body);
			} else if (method.equals("POST") && path.length == 1 && path[0].equals("deploy-unit")) {
				answer = deployUnit(environment, body);
			} else if (method.equals("POST") && path.length == 2 && path[0].equals("deploy-unit") && path[1].equals("promotion")) {
				answer = promotion(environment, query(exchange.getRequestURI().getRawQuery()));
			} else if (path.length == 3 && path[0].equals("deploy-unit") && path[2].equals("instantiation-unit")) {
				if (method.equals("GET")) {
					answer = instances(environment, path[1]);
				} else if (method.equals("POST")) {
					answer = instance(environment, path[1], body);
				} else {
					throw new Refusal(405, method + " is not allowed");
				}
			} else {
				throw new Refusal(404, "no resource " + exchange.getRequestURI());
			}
			status = method.equals("POST") && !path[path.length - 1].equals("promotion") ? 201 : 200;
		} catch (Refusal e) {
			status = e.status;
			answer = "{\"error\":" + quote(e.getMessage()) + "}";
		} catch (Exception e) {
			status = 400;
			answer = "{\"error\":" + quote("cannot read the request: " + e) + "}";
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String design(Path environment, byte[] body) throws Exception {
		Document design = parse(body);
		String name = text(design, "/equipment-model/information/class-name");
		String version = classVersion(design, "/equipment-model/information");
		write(environment.resolve("equipment-model").resolve(name).resolve(version + ".design"), design);
		return "{\"name\":" + quote(name) + ",\"version\":" + quote(version) + "}";
	}

	private String deployUnit(Path environment, byte[] body) throws Exception {
		Document deployUnit = parse(body);
		String name = text(deployUnit, "/deploy-unit/information/deploy-unit-name");
		String version = text(deployUnit, "/deploy-unit/information/deploy-unit-version");
		NodeList classes = nodes(deployUnit, "/deploy-unit/class");
		for (int i = 0; i < classes.getLength(); i++) {
			String className = text(classes.item(i), "class-name");
			String classVersion = classVersion(classes.item(i), ".");
			if (!Files.exists(environment.resolve("equipment-model").resolve(className).resolve(classVersion + ".design"))) {
				throw new Refusal(409, "class " + className + " " + classVersion + " of deploy unit " + name + " is not in the database");
			}
		}
		write(environment.resolve("deploy-unit").resolve(name).resolve(version + ".deploy"), deployUnit);
		return "{\"name\":" + quote(name) + ",\"version\":" + quote(version) + "}";
	}

	private String instance(Path environment, String deployUnitName, byte[] body) throws Exception {
		Document instance = parse(body);
		String deployUnit = text(instance, "/instantiation-unit/information/deploy-unit-name");
		String version = text(instance, "/instantiation-unit/information/deploy-unit-version");
		String server = text(instance, "/instantiation-unit/information/server-name");
		if (!deployUnit.equals(deployUnitName)) {
			throw new Refusal(409, "the instance belongs to deploy unit " + deployUnit + ", not " + deployUnitName);
		}
		if (!Files.exists(deployUnitFile(environment, deployUnit, version))) {
			throw new Refusal(409, "deploy unit " + deployUnit + " " + version + " is not in the database");
		}
		Path stored = environment.resolve("instantiation-unit").resolve(server + ".instance");
		Set<String> serverIds = new LinkedHashSet<>();
		if (Files.exists(stored)) {
			Document held = parse(Files.readAllBytes(stored));
			String heldDeployUnit = text(held, "/instantiation-unit/information/deploy-unit-name");
			String heldVersion = text(held, "/instantiation-unit/information/deploy-unit-version");
			if (!heldDeployUnit.equals(deployUnit) || !heldVersion.equals(version)) {
				throw new Refusal(409, "server " + server + " is held for deploy unit " + heldDeployUnit + " " + heldVersion
						+ (heldDeployUnit.equals(deployUnit) ? ": promote it to " + version + " first" : ""));
			}
			serverIds.addAll(ids(held));
		}
		int next = 1 + allIds(environment).stream().mapToInt(Integer::parseInt).max().orElse(0);
		Map<String, String> assigned = new LinkedHashMap<>();
		NodeList devices = nodes(instance, DEVICES);
		for (int i = 0; i < devices.getLength(); i++) {
			Element device = (Element) devices.item(i);
			String id = device.getAttribute("ID");
			if (id.isEmpty()) {
				device.setAttribute("ID", String.valueOf(next++));
			} else if (!serverIds.contains(id)) {
				throw new Refusal(409, "device " + device.getAttribute("name") + " has the ID " + id
						+ ", which this database does not hold for server " + server);
			}
			assigned.put(device.getAttribute("name"), device.getAttribute("ID"));
		}
		write(stored, instance);
		StringBuilder answer = new StringBuilder("{");
		assigned.forEach((name, id) -> answer.append(answer.length() > 1 ? "," : "").append(quote(name)).append(':').append(id));
		return answer.append('}').toString();
	}

	private String instances(Path environment, String deployUnitName) throws Exception {
		StringBuilder answer = new StringBuilder("[");
		for (Path file : instanceFiles(environment)) {
			Document instance = parse(Files.readAllBytes(file));
			if (text(instance, "/instantiation-unit/information/deploy-unit-name").equals(deployUnitName)) {
				answer.append(answer.length() > 1 ? "," : "").append("{\"serverName\":")
						.append(quote(text(instance, "/instantiation-unit/information/server-name"))).append(",\"version\":")
						.append(quote(text(instance, "/instantiation-unit/information/deploy-unit-version"))).append('}');
			}
		}
		return answer.append(']').toString();
	}

	private String promotion(Path environment, Map<String, String> query) throws Exception {
		String server = query.getOrDefault("serverName", "");
		String version = query.getOrDefault("version", "");
		Path stored = environment.resolve("instantiation-unit").resolve(server + ".instance");
		if (server.isEmpty() || !Files.exists(stored)) {
			throw new Refusal(404, "server " + server + " is not in the database");
		}
		Document instance = parse(Files.readAllBytes(stored));
		String deployUnit = text(instance, "/instantiation-unit/information/deploy-unit-name");
		if (!Files.exists(deployUnitFile(environment, deployUnit, version))) {
			throw new Refusal(409, "deploy unit " + deployUnit + " " + version + " is not in the database");
		}
		((Element) nodes(instance, "/instantiation-unit/information/deploy-unit-version").item(0)).setTextContent(version);
		write(stored, instance);
		Properties promotion = new Properties();
		promotion.setProperty("version", version);
		for (String flag : List.of("allowUnusedMapping", "allowDefaultEvent", "allowChangeCustomTypes")) {
			promotion.setProperty(flag, String.valueOf(Boolean.parseBoolean(query.get(flag))));
		}
		try (OutputStream out = Files.newOutputStream(environment.resolve("instantiation-unit").resolve(server + ".promotion"))) {
			promotion.store(out, "promotion of server " + server);
		}
		return "{\"serverName\":" + quote(server) + ",\"version\":" + quote(version) + "}";
	}

	private static Path deployUnitFile(Path environment, String name, String version) {
		return environment.resolve("deploy-unit").resolve(name).resolve(version + ".deploy");
	}

	private static List<Path> instanceFiles(Path environment) throws IOException {
		Path folder = environment.resolve("instantiation-unit");
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(f -> f.toString().endsWith(".instance")).sorted().toList();
		}
	}

	private static List<String> allIds(Path environment) throws Exception {
		List<String> ids = new ArrayList<>();
		for (Path file : instanceFiles(environment)) {
			ids.addAll(ids(parse(Files.readAllBytes(file))));
		}
		return ids;
	}

	private static List<String> ids(Document instance) throws Exception {
		List<String> ids = new ArrayList<>();
		NodeList devices = nodes(instance, DEVICES);
		for (int i = 0; i < devices.getLength(); i++) {
			String id = ((Element) devices.item(i)).getAttribute("ID");
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		return ids;
	}

	private static String classVersion(Object context, String elementPath) throws Exception {
		return text(context, elementPath + "/class-major-version") + "." + text(context, elementPath + "/class-minor-version") + "."
				+ text(context, elementPath + "/class-tiny-version");
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
	}

	private static void write(Path file, Document document) throws Exception {
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		}
	}

	private static NodeList nodes(Object context, String xpath) throws Exception {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
	}

	private static String text(Object context, String xpath) throws Exception {
		String text = XPathFactory.newInstance().newXPath().evaluate(xpath, context).trim();
		if (text.isEmpty()) {
			throw new Refusal(400, "the document has no " + xpath);
		}
		return text;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A request the database answers with an error status. */
	private static final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		private final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
