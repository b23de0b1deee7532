/*
 * Exports class designs, deploy units and instances to a configuration database over HTTP, and
 * lists and promotes instances there. Every request goes through send, which prefixes the base URL
 * of the database chosen by the last setReleaseDatabase call, so that call should come first.
 * export picks the REST path from the kind of entity it reads and posts the file's bytes. For an
 * instance, it then writes the device IDs the database returns back into the same file. Answers of
 * status 400 or above count as refused, and answers of 500 or above make send throw instead.
 */
package cern.fesa.control.database;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The configuration database service of the lab, a Spring bean: it talks to the REST interface of
 * the selected database (LabConstants.BASE_URL_INT_DB or BASE_URL_PRO_DB) over HTTPS. Designs go
 * to its equipment models, deploy units and their instantiation units to its deploy units.
 */
public class LabDataBaseManager implements DataBaseManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDataBaseManager.class);

	private static final Gson GSON = new Gson();

	private static final String INSTANTIATION_UNITS = "/instantiation-unit/";

	private static final String PROMOTION = "promotion";

	private static final String ID_ATTRIBUTE = "ID";

	/**
	 * This field is shared by all requests and log messages; while it is null, send uses the
	 * integration database.
	 */
	private DatabaseEnvironment releaseDatabase;

	@Override
	public void setReleaseDatabase(DatabaseEnvironment database) {
		LOGGER.info("Release database: {}", database);
		this.releaseDatabase = database;
	}

	@Override
	public boolean export(FesaDocument document) throws FesaException {
		FesaEntity entity = document.read();
		String path;
		if (entity instanceof DesignClass) {
			path = LabConstants.URL_FESA_CLASS_DESIGNS_V1;
		} else if (entity instanceof DeployUnit) {
			path = LabConstants.URL_FESA_DEPLOYUNIT_DESIGNS_V1;
		} else {
			// Any entity that is neither a class design nor a deploy unit goes to the
			// instantiation-unit path built from the entity's name.
			path = instantiationUnits(entity.getName());
		}
		byte[] content;
		try {
			// The file is sent as it is stored on disk, not re-serialized from the entity read
			// above.
			content = Files.readAllBytes(document.toPath());
		} catch (IOException e) {
			throw new FesaException("Could not read " + document + ": " + e.getMessage(), e);
		}
		Answer answer = send("POST", path, content);
		// Only answers with a 4xx status get here, since send already threw for 500 and above.
		if (answer.refused()) {
			LOGGER.error("The {} database refused {}: {}", releaseDatabase, document.getName(), answer.error());
			return false;
		}
		// The answer body is parsed as a JSON object from device name to integer ID. Each device
		// element gets its ID attribute, then the whole file is rewritten.
		if (entity instanceof InstantiationClass) {
			// the database answers with the ID of each device, by name
			Map<String, Integer> ids = GSON.fromJson(answer.body(), new TypeToken<Map<String, Integer>>() {
			}.getType());
			for (Element device : ((InstantiationClass) entity).getAllDeviceElements()) {
				device.setAttribute(ID_ATTRIBUTE, String.valueOf(ids.get(device.getAttribute("name"))));
			}
			document.write(entity);
			LOGGER.info("Device IDs of {}: {}", document.getName(), ids);
		}
		return true;
	}

	@Override
	public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) throws FesaException {
		Answer answer = send("GET", instantiationUnits(deployUnitName), null);
		if (answer.refused()) {
			throw new FesaException("The " + releaseDatabase + " database did not list the instances of " + deployUnitName + ": "
					+ answer.error());
		}
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
		return Arrays.asList(GSON.fromJson(answer.body(), InstantiationDefinition[].class));
	}

	@Override
	public void promoteInstance(String serverName, String deployUnitVersion, boolean allowUnusedMapping, boolean allowDefaultEvent,
			boolean allowChangeCustomTypes) throws FesaException {
		// The names are URL-encoded, so a space becomes "+", and the flags are appended as true or
		// false, for example
		// "?serverName=S1&version=2.0.0&allowUnusedMapping=false&allowDefaultEvent=true&allowChangeCustomTypes=false".
		String query = "?serverName=" + URLEncoder.encode(serverName, StandardCharsets.UTF_8) + "&version="
				+ URLEncoder.encode(deployUnitVersion, StandardCharsets.UTF_8) + "&allowUnusedMapping=" + allowUnusedMapping
				+ "&allowDefaultEvent=" + allowDefaultEvent + "&allowChangeCustomTypes=" + allowChangeCustomTypes;
		// An empty but non-null body still makes send open the output stream and declare XML
		// content.
		Answer answer = send("POST", LabConstants.URL_FESA_DEPLOYUNIT_DESIGNS_V1 + PROMOTION + query, new byte[0]);
		if (answer.refused()) {
			throw new FesaException("The " + releaseDatabase + " database refused to promote " + serverName + " to "
					+ deployUnitVersion + ": " + answer.error());
		}
		LOGGER.info("{} promoted to deploy-unit version {} in the {} database", serverName, deployUnitVersion, releaseDatabase);
	}

	/**
	 * Removes the database IDs from all devices of the instance file and writes it back, so its
	 * next export makes the database create its devices anew.
	 *
	 * @throws FesaException if the file cannot be read or written
	 */
	public static void removeDeviceInstanceIDs(FesaDocument instanceDocument) throws FesaException {
		InstantiationClass instance = instanceDocument.read();
		for (Element device : instance.getAllDeviceElements()) {
			// Removing an attribute an element does not have changes nothing, so devices without
			// an ID are passed over.
			device.removeAttribute(ID_ATTRIBUTE);
		}
		instanceDocument.write(instance);
		LOGGER.info("Database IDs removed from {}", instanceDocument.getName());
	}

	private static String instantiationUnits(String deployUnitName) {
		// The deploy-unit name is URL-encoded and placed between the deploy-unit path and the
		// instantiation-unit suffix.
		return LabConstants.URL_FESA_DEPLOYUNIT_DESIGNS_V1 + URLEncoder.encode(deployUnitName, StandardCharsets.UTF_8)
				+ INSTANTIATION_UNITS;
	}

	/**
	 * Sends the request (with the body as XML, if any) to the selected database and returns its
	 * answer.
	 */
	private Answer send(String method, String path, byte[] body) throws FesaException {
		String url = (releaseDatabase == DatabaseEnvironment.PRO ? LabConstants.BASE_URL_PRO_DB : LabConstants.BASE_URL_INT_DB) + path;
		LOGGER.debug("{} {}", method, url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			// For error statuses the body comes from the error stream, which may be null, hence
			// the empty-string fallback below.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Server errors throw, while client errors are returned so each caller decides: export
			// logs them and returns false, and the other methods throw.
			if (status >= 500) {
				throw new FesaException("The " + releaseDatabase + " database failed on " + method + " " + url + ": " + status + " " + answer);
			}
			return new Answer(status, answer);
		} catch (IOException e) {
			// Connection failures, including those raised while reading the status or body, become
			// a FesaException naming the URL.
			throw new FesaException("Could not reach the " + releaseDatabase + " database at " + url + ": " + e.getMessage(), e);
		}
	}

	/** A status and body the database answered. */
	private record Answer(int status, String body) {

		boolean refused() {
			return status >= 400;
		}

		String error() {
			JsonObject error = GSON.fromJson(body, JsonObject.class);
			// A body such as {"error":"bad name"} yields "bad name"; an empty body parses to null,
			// and like a JSON object without "error" it yields the raw body.
			return error != null && error.has("error") ? error.get("error").getAsString() : body;
		}
	}
}
