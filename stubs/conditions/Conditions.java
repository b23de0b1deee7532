/*
 * Stand-in for the site's conditions database tools, which no registry serves: the program
 * "conditions-loader" (commands insert, update, get, list) and the script
 * "generateConditionHeader.sh" that makes a class's C++ condition header. Run through the launchers
 * next to this file, with the Java source launcher ("java Conditions.java loader|header ...").
 *
 * The database is a folder, the setting CONDITIONS_STORE (environment): one file
 * "<facility>.xml" per facility, as inserted (root "facilityConditions" with facilityName,
 * facilitySymbol, a numeric facilityId unique in the store, and severities/severity@level/condition@name).
 */
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Conditions {

	/** The severity codes of a condition value (its three lowest bits), by level. */
	private static final Map<String, Integer> SEVERITIES = Map.of("WARNING", 0, "SUCCESS", 1, "ERROR", 2, "INFORMATION", 3, "FATAL", 4);

	/** One facility: its name, symbol, id and its conditions (level and name) in file order. */
	record Facility(String name, String symbol, int id, List<String[]> conditions) {
	}

	public static void main(String[] args) throws Exception {
		String store = System.getenv("CONDITIONS_STORE");
		if (store == null || store.isEmpty()) {
			fail("CONDITIONS_STORE (the folder of the conditions database) is not set");
		}
		Path db = Files.createDirectories(Path.of(store));
		List<String> a = List.of(args);
		if (a.size() == 4 && a.get(0).equals("loader") && (a.get(1).equals("insert") || a.get(1).equals("update")) && a.get(2).equals("-file")) {
			store(db, Path.of(a.get(3)), a.get(1).equals("insert"));
		} else if (a.size() == 6 && a.get(0).equals("loader") && a.get(1).equals("get") && a.get(2).equals("-facilities") && a.get(4).equals("-path")) {
			if (!Files.isDirectory(Path.of(a.get(5)))) {
				fail("No folder " + a.get(5));
			}
			for (String name : a.get(3).split(",")) {
				Path file = db.resolve(name + ".xml");
				if (!Files.exists(file)) {
					fail("Unknown facility " + name);
				}
				Files.copy(file, Path.of(a.get(5)).resolve(name + ".xml"), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("Facility " + name + " written to " + a.get(5));
			}
		} else if (a.size() == 2 && a.get(0).equals("loader") && a.get(1).equals("list")) {
			for (Facility f : facilities(db).values()) {
				System.out.println(f.name() + " " + f.id());
			}
		} else if (a.size() == 4 && a.get(0).equals("header") && a.get(1).equals("-o")) {
			header(db, a.get(3), Path.of(a.get(2)));
		} else {
			fail("Usage: conditions-loader insert|update -file <file.xml> | get -facilities <name>[,<name>...] -path <folder> | list\n"
					+ "       generateConditionHeader.sh -o <folder> <facility>");
		}
	}

	/** Inserts (new facility) or updates (known facility) the facility of the given file. */
	private static void store(Path db, Path file, boolean insert) throws Exception {
		Facility f = read(file);
		Map<String, Facility> all = facilities(db);
		if (insert && all.containsKey(f.name())) {
			fail("Facility " + f.name() + " exists already; use update");
		}
		if (!insert && !all.containsKey(f.name())) {
			fail("Unknown facility " + f.name() + "; use insert");
		}
		for (Facility other : all.values()) {
			if (other.id() == f.id() && !other.name().equals(f.name())) {
				fail("Facility id " + f.id() + " is taken by " + other.name());
			}
		}
		Files.copy(file, db.resolve(f.name() + ".xml"), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("Facility " + f.name() + " (" + f.id() + ") " + (insert ? "inserted" : "updated") + " with " + f.conditions().size() + " conditions");
	}

	/** Writes "<folder>/<facility>msg.h": one condition value per condition, from the stored facility. */
	private static void header(Path db, String name, Path folder) throws Exception {
		Path file = db.resolve(name + ".xml");
		if (!Files.exists(file)) {
			fail("No conditions for facility " + name);
		}
		Facility f = read(file);
		String prefix = f.symbol().toUpperCase();
		Files.createDirectories(folder);
		File h = folder.resolve(name + "msg.h").toFile();
		try (PrintWriter out = new PrintWriter(h, "UTF-8")) {
			out.println("/* Conditions of facility " + f.name() + " (id " + f.id() + "), generated from the conditions database. */");
			out.println("#ifndef " + prefix + "_MSG_H");
			out.println("#define " + prefix + "_MSG_H");
			out.println("#define " + prefix + "_FACILITY_ID " + f.id());
			int number = 1;
			for (String[] c : f.conditions()) {
				int value = (f.id() << 16) | (number++ << 3) | SEVERITIES.get(c[0]);
				out.printf("#define %s__%s 0x%08X /* %s */%n", prefix, c[1].toUpperCase(), value, c[0]);
			}
			out.println("#endif");
		}
		System.out.println("Header " + h + " written with " + f.conditions().size() + " conditions");
	}

	private static Map<String, Facility> facilities(Path db) throws Exception {
		Map<String, Facility> all = new TreeMap<>();
		try (var files = Files.list(db)) {
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
				Facility f = read(p);
				all.put(f.name(), f);
			}
		}
		return all;
	}

	/** Reads and checks a facility file. */
	private static Facility read(Path file) throws Exception {
		if (!Files.isRegularFile(file)) {
			fail("No file " + file);
		}
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
		} catch (Exception e) {
			fail(file + " is not well-formed: " + e.getMessage());
			return null;
		}
		String name = text(root, "facilityName");
		String id = text(root, "facilityId");
		if (!root.getTagName().equals("facilityConditions") || name.isEmpty()) {
			fail(file + " holds no facilityConditions with a facilityName");
		}
		if (!id.matches("[0-9]{1,5}")) {
			fail("Facility " + name + " has no numeric facilityId of up to 5 digits (found '" + id + "')");
		}
		List<String[]> conditions = new ArrayList<>();
		Set<String> names = new HashSet<>();
		NodeList severities = root.getElementsByTagName("severity");
		for (int i = 0; i < severities.getLength(); i++) {
			Element severity = (Element) severities.item(i);
			String level = severity.getAttribute("level");
			if (!SEVERITIES.containsKey(level)) {
				fail("Facility " + name + ": unknown severity level '" + level + "'");
			}
			NodeList cs = severity.getElementsByTagName("condition");
			for (int j = 0; j < cs.getLength(); j++) {
				String c = ((Element) cs.item(j)).getAttribute("name");
				if (!names.add(c)) {
					fail("Facility " + name + ": condition " + c + " is defined twice");
				}
				conditions.add(new String[] { level, c });
			}
		}
		String symbol = text(root, "facilitySymbol");
		return new Facility(name, symbol.isEmpty() ? name : symbol, Integer.parseInt(id), conditions);
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static void fail(String message) {
		System.err.println(message);
		System.exit(1);
	}
}
