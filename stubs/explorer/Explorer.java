/*
 * Stand-in for the site's explorer ("FESA Explorer"), which shows the devices of a deploy unit's
 * instance and talks to its servers; no registry serves it. Run through the launcher "fex" next to
 * this file, with the Java source launcher ("java Explorer.java <launcher> <arguments>").
 *
 * It takes the arguments as LabNavigatorManager gives them: "--config=<dev|pro> --args <zip>
 * --vmargs=\"-Dcmw.directory.client.serverList=<host:port>\"" (framework 4.2.0 on), or the zip
 * alone (before). It opens the zip and reports what it holds: the server properties, and for each
 * class folder "<Class>.<version>/" its design (class name, version, framework version) and its
 * instance (deploy unit, FEC, server, devices of the class). The report is printed and written
 * next to the zip as "<zip>.report"; a zip that cannot be read ends it with status 2.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Explorer {

	public static void main(String[] args) throws Exception {
		String launcher = args[0];
		String config = "(none: explorer before 4.2.0)";
		String servers = "(none: explorer before 4.2.0)";
		String zip = null;
		for (int i = 1; i < args.length; i++) {
			String a = args[i];
			if (a.startsWith("--config=")) {
				config = a.substring("--config=".length());
			} else if (a.equals("--args") && i + 1 < args.length) {
				zip = args[++i];
			} else if (a.startsWith("--vmargs=")) {
				String vm = a.substring("--vmargs=".length()).replace("\"", "");
				servers = vm.startsWith("-Dcmw.directory.client.serverList=") ? vm.substring(vm.indexOf('=') + 1) : "(unknown: " + vm + ")";
			} else if (zip == null && !a.startsWith("--")) {
				zip = a;
			} else {
				System.err.println("explorer: unknown argument " + a);
				System.exit(1);
			}
		}
		if (zip == null) {
			System.err.println("explorer: no zip file given");
			System.exit(1);
		}
		StringBuilder report = new StringBuilder();
		report.append("explorer stand-in: ").append(launcher).append('\n');
		report.append("config: ").append(config).append('\n');
		report.append("directory servers: ").append(servers).append('\n');
		report.append("zip: ").append(zip).append('\n');
		try (ZipFile z = new ZipFile(zip)) {
			Map<String, String> designs = new TreeMap<>();
			Map<String, String> instances = new TreeMap<>();
			List<String> others = new ArrayList<>();
			String serverProperties = "(missing)";
			for (ZipEntry e : z.stream().toList()) {
				byte[] content;
				try (InputStream in = z.getInputStream(e)) {
					content = in.readAllBytes();
				}
				String name = e.getName();
				String folder = name.contains("/") ? name.substring(0, name.indexOf('/')) : "";
				if (name.equals("server.properties")) {
					Properties p = new Properties();
					p.load(new StringReader(new String(content, "UTF-8")));
					serverProperties = new TreeMap<>(p).toString();
				} else if (name.endsWith(".design") && !folder.isEmpty()) {
					designs.put(folder, design(name, parse(content)));
				} else if (name.endsWith(".instance") && !folder.isEmpty()) {
					instances.put(folder, instance(name, folder, parse(content)));
				} else if (!e.isDirectory()) {
					others.add(name);
				}
			}
			report.append("server.properties: ").append(serverProperties).append('\n');
			for (String folder : union(designs, instances)) {
				report.append("class ").append(folder).append('\n');
				report.append("  design: ").append(designs.getOrDefault(folder, "(missing)")).append('\n');
				report.append("  instance: ").append(instances.getOrDefault(folder, "(missing)")).append('\n');
			}
			for (String other : others) {
				report.append("other entry: ").append(other).append('\n');
			}
		} catch (Exception e) {
			System.err.println("explorer: cannot open " + zip + ": " + e);
			System.exit(2);
		}
		System.out.print(report);
		Path target = Path.of(zip + ".report");
		Path tmp = Path.of(zip + ".report.tmp");
		Files.writeString(tmp, report);
		Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static TreeSet<String> union(Map<String, String> a, Map<String, String> b) {
		TreeSet<String> keys = new TreeSet<>(a.keySet());
		keys.addAll(b.keySet());
		return keys;
	}

	private static Document parse(byte[] content) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content));
	}

	private static String text(Document d, String tag) {
		NodeList l = d.getElementsByTagName(tag);
		return l.getLength() == 0 ? "?" : l.item(0).getTextContent().trim();
	}

	/** The class name, version and framework version of a design. */
	private static String design(String name, Document d) {
		return name + " (class " + text(d, "class-name") + " " + text(d, "class-major-version") + "." + text(d, "class-minor-version")
				+ "." + text(d, "class-tiny-version") + ", framework " + text(d, "fesa-version") + ")";
	}

	/** The deploy unit, FEC, server and framework of an instance, and the devices of the folder's class. */
	private static String instance(String name, String folder, Document d) {
		String className = folder.contains(".") ? folder.substring(0, folder.indexOf('.')) : folder;
		List<String> devices = new ArrayList<>();
		NodeList classes = d.getElementsByTagName(className);
		for (int i = 0; i < classes.getLength(); i++) {
			NodeList children = classes.item(i).getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				if (children.item(j) instanceof Element e && e.hasAttribute("name")) {
					devices.add(e.getTagName() + " " + e.getAttribute("name"));
				}
			}
		}
		return name + " (deploy unit " + text(d, "deploy-unit-name") + " " + text(d, "deploy-unit-version") + ", FEC " + text(d, "fec-name")
				+ ", server " + text(d, "server-name") + ", framework " + text(d, "fesa-version") + ", devices " + devices + ")";
	}
}
