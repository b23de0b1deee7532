/*
 * Stand-in for the lab's release database (http://release-db.example:8080/csco-data/v1/fesa/), which
 * LabReleaseDBInfos reads and the release records into. It listens on port 8080 of the address
 * release-db.example resolves to (the hosts file handed to the JVM with -Djdk.net.hosts.file) and keeps
 * each record as a properties file in a folder:
 *
 *   <store>/equipment-model/<class>/<version>.properties     released classes: name, majorVersion, minorVersion,
 *                                                            tinyVersion, fesaVersion, dbId, state, description
 *   <store>/deploy-unit/<deploy unit>/<version>.properties   released deploy units: name, version, frameworkVersion,
 *                                                            state, description, classes ("<class> <version>,...")
 *   <store>/device/<device>.properties                       devices on their FEC: deviceName, serverName, classname,
 *                                                            classversion, fecname, accelerator, acceleratorZone,
 *                                                            timingDomain, deployUnit
 *
 * Under csco-data/v1/fesa/ it answers JSON arrays of records ([] when none matches):
 *   GET equipment-model/<class>/[<major>/<minor>/<tiny>/]          the versions of the class, or that version
 *   GET deploy-unit/<du>/[<major>/<minor>/<tiny>/]                 the same for a deploy unit
 *   GET deploy-unit/<du>/<major>/<minor>/<tiny>/equipment-model/   the classes of that version of the deploy unit
 *   GET instance-unit/<du>/<fec>/device/                           the devices of the deploy unit on the FEC
 *   GET device/<device>                                            the device
 * and records what is posted as form fields (application/x-www-form-urlencoded), answering the record:
 *   POST equipment-model/                   a class; a version held keeps its dbId, a new one gets the next; 201
 *   POST deploy-unit/                       a deploy unit; 409 while one of its classes is not held
 *   POST instance-unit/<du>/<fec>/device/   the devices of the deploy unit on the FEC, a form a line, replacing those
 *                                           held; 409 while the deploy unit is not held
 * Refusals carry {"error": "..."}.
 *
 * Usage: java -Djdk.net.hosts.file=<hosts> -cp <classes> cern.fesa.stubs.releasedb.ReleaseDatabase <store>
 */
package cern.fesa.stubs.releasedb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The release database stand-in: an HTTP server over a folder.
 */
public final class ReleaseDatabase {

	private static final String HOST = "release-db.example";
	private static final int PORT = 8080;
	private static final String PREFIX = "/csco-data/v1/fesa/";
	private static final String CLASSES = "equipment-model";
	private static final String DEPLOY_UNITS = "deploy-unit";
	private static final String DEVICES = "device";
	private static final String INSTANCES = "instance-unit";
	private static final Set<String> NUMBERS = Set.of("majorVersion", "minorVersion", "tinyVersion", "dbId");

	private final Path store;
	private final HttpServer server;

	private ReleaseDatabase(Path store, HttpServer server) {
		this.store = store;
		this.server = server;
	}

	/**
	 * Starts the database over the given folder (created if missing) and returns it.
	 */
	public static ReleaseDatabase start(Path store) throws IOException {
		Files.createDirectories(store);
		InetAddress address = InetAddress.getByName(HOST);
		ReleaseDatabase database = new ReleaseDatabase(store, HttpServer.create(new InetSocketAddress(address, PORT), 0));
		database.server.createContext(PREFIX, database::handle);
		database.server.start();
		System.out.println("Release database on http://" + address.getHostAddress() + ":" + PORT + PREFIX + ", store " + store);
		return database;
	}

	/**
	 * Stops listening.
	 */
	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Path.of(args[0]));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		String method = exchange.getRequestMethod();
		try {
			List<String> path = Arrays.stream(exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/")).filter(s -> !s.isEmpty())
					.toList();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (method.equals("GET")) {
				answer = json(get(path));
			} else if (method.equals("POST")) {
				answer = json(post(path, body));
				status = 201;
			} else {
				throw new Refusal(405, method + " is not allowed");
			}
		} catch (Refusal e) {
			status = e.status;
			answer = "{\"error\":" + quote(e.getMessage()) + "}";
		} catch (RuntimeException e) {
			status = 400;
			answer = "{\"error\":" + quote("cannot read the request: " + e) + "}";
		}
		System.out.println(method + " " + exchange.getRequestURI() + " -> " + status + " " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private List<Properties> get(List<String> path) throws IOException, Refusal {
		int size = path.size();
		if (size >= 2 && (path.get(0).equals(CLASSES) || path.get(0).equals(DEPLOY_UNITS)) && (size == 2 || size == 5)) {
			Path folder = store.resolve(path.get(0)).resolve(path.get(1));
			return size == 2 ? read(folder, p -> true) : read(folder, p -> p.getFileName().toString().equals(version(path) + ".properties"));
		} else if (size == 6 && path.get(0).equals(DEPLOY_UNITS) && path.get(5).equals(CLASSES)) {
			List<Properties> classes = new ArrayList<>();
			for (Properties deployUnit : read(store.resolve(DEPLOY_UNITS).resolve(path.get(1)), p -> p.getFileName().toString().equals(version(path) + ".properties"))) {
				for (String c : deployUnit.getProperty("classes", "").split(",")) {
					if (!c.isEmpty()) {
						classes.add(deployedClass(c.split(" ")[0], c.split(" ")[1]));
					}
				}
			}
			return classes;
		} else if (size == 4 && path.get(0).equals(INSTANCES) && path.get(3).equals(DEVICES)) {
			return read(store.resolve(DEVICES), p -> true).stream()
					.filter(d -> d.getProperty("deployUnit").equals(path.get(1)) && d.getProperty("fecname").equals(path.get(2))).toList();
		} else if (size == 2 && path.get(0).equals(DEVICES)) {
			return read(store.resolve(DEVICES), p -> p.getFileName().toString().equals(path.get(1) + ".properties"));
		}
		throw new Refusal(404, "no resource " + String.join("/", path));
	}

	private List<Properties> post(List<String> path, String body) throws IOException, Refusal {
		if (path.equals(List.of(CLASSES))) {
			Properties c = form(body);
			String version = c.getProperty("majorVersion") + "." + c.getProperty("minorVersion") + "." + c.getProperty("tinyVersion");
			Path file = store.resolve(CLASSES).resolve(c.getProperty("name")).resolve(version + ".properties");
			List<Properties> held = read(store.resolve(CLASSES), p -> true);
			c.setProperty("dbId", Files.exists(file) ? load(file).getProperty("dbId")
					: String.valueOf(1 + held.stream().mapToInt(p -> Integer.parseInt(p.getProperty("dbId"))).max().orElse(0)));
			return List.of(save(file, c));
		} else if (path.equals(List.of(DEPLOY_UNITS))) {
			Properties deployUnit = form(body);
			for (String c : deployUnit.getProperty("classes", "").split(",")) {
				if (!c.isEmpty() && !Files.exists(store.resolve(CLASSES).resolve(c.split(" ")[0]).resolve(c.split(" ")[1] + ".properties"))) {
					throw new Refusal(409, "class " + c + " of deploy unit " + deployUnit.getProperty("name") + " is not released");
				}
			}
			Path file = store.resolve(DEPLOY_UNITS).resolve(deployUnit.getProperty("name")).resolve(deployUnit.getProperty("version") + ".properties");
			return List.of(save(file, deployUnit));
		} else if (path.size() == 4 && path.get(0).equals(INSTANCES) && path.get(3).equals(DEVICES)) {
			if (read(store.resolve(DEPLOY_UNITS).resolve(path.get(1)), p -> true).isEmpty()) {
				throw new Refusal(409, "deploy unit " + path.get(1) + " is not released");
			}
			for (Properties held : get(path)) {
				Files.delete(store.resolve(DEVICES).resolve(held.getProperty("deviceName") + ".properties"));
			}
			List<Properties> devices = new ArrayList<>();
			for (String line : body.split("\n")) {
				if (!line.isBlank()) {
					Properties device = form(line);
					device.setProperty("deployUnit", path.get(1));
					device.setProperty("fecname", path.get(2));
					devices.add(save(store.resolve(DEVICES).resolve(device.getProperty("deviceName") + ".properties"), device));
				}
			}
			return devices;
		}
		throw new Refusal(404, "no resource " + String.join("/", path));
	}

	/** The class record of a deploy unit's class: the released class, else its name and version. */
	private Properties deployedClass(String name, String version) throws IOException {
		Path file = store.resolve(CLASSES).resolve(name).resolve(version + ".properties");
		if (Files.exists(file)) {
			Properties c = load(file);
			c.remove("dbId");
			return c;
		}
		Properties c = new Properties();
		String[] numbers = version.split("\\.");
		c.setProperty("name", name);
		c.setProperty("majorVersion", numbers[0]);
		c.setProperty("minorVersion", numbers[1]);
		c.setProperty("tinyVersion", numbers[2]);
		return c;
	}

	private static String version(List<String> path) {
		return String.join(".", path.subList(2, 5));
	}

	/** The records in the folder and below it whose file passes the filter, in the order of their paths. */
	private static List<Properties> read(Path folder, Predicate<Path> filter) throws IOException {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		List<Properties> records = new ArrayList<>();
		try (Stream<Path> files = Files.walk(folder)) {
			for (Path file : files.filter(f -> f.toString().endsWith(".properties") && filter.test(f)).sorted().toList()) {
				records.add(load(file));
			}
		}
		return records;
	}

	private static Properties load(Path file) throws IOException {
		Properties record = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			record.load(in);
		}
		return record;
	}

	private static Properties save(Path file, Properties record) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			record.store(out, null);
		}
		return record;
	}

	private static Properties form(String body) {
		Properties fields = new Properties();
		for (String pair : body.trim().split("&")) {
			String[] nameValue = pair.split("=", 2);
			fields.setProperty(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static String json(List<Properties> records) {
		StringBuilder json = new StringBuilder("[");
		for (Properties record : records) {
			json.append(json.length() > 1 ? "," : "").append('{');
			int fields = 0;
			for (String key : new TreeSet<>(record.stringPropertyNames())) {
				String value = record.getProperty(key);
				json.append(fields++ > 0 ? "," : "").append(quote(key)).append(':')
						.append(NUMBERS.contains(key) && value.matches("[0-9]+") ? value : quote(value));
			}
			json.append('}');
		}
		return json.append(']').toString();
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
