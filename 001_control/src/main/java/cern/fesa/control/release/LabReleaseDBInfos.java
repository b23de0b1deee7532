/*
 * Queries a release database REST service over HTTP GET to see whether equipment classes, deploy
 * units, instances and devices exist, and to fetch their records. Each public method builds a URL
 * from the shared base and a resource prefix, calls httpGet, and checks for status 200 and a body
 * longer than two characters. The exists-checks return a boolean, and the data getters use Gson to
 * turn the JSON array body into arrays of the nested data classes. On a failed request, a non-200
 * status or an empty array, the getters return null and the checks return false.
 */
package cern.fesa.control.release;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabReleaseDBInfos {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseDBInfos.class);

	/**
	 * Every request URL starts with this base, followed by one of the resource prefixes below and
	 * then the names or version parts.
	 */
	private static String BASE_URL = "http://release-db.example:8080/csco-data/v1/fesa/";
	private static String CLASS_URL = "equipment-model/";
	private static String DU_URL = "deploy-unit/";
	private static String INSTANCE_URL = "instance-unit/";
	private static String DEVICE_URL = "device/";

	/**
	 * Holds the result of one GET call. A code of 0 with a null body means httpGet failed before
	 * it finished reading.
	 */
	private static class httpresponse {
		private StringBuffer response;
		private int        responseCode;

		public httpresponse(StringBuffer sb, int respc) {
			setResponse(sb);
			setResponseCode(respc);
		}
		public int getResponseCode() {return responseCode;}
		public void setResponseCode(final int nresponse) {this.responseCode = nresponse;}
		public StringBuffer getResponse() {return response;}
		public void setResponse(final StringBuffer sb) {this.response = sb;}
	}
	
	/**
	 * Gson fills these private fields by matching JSON keys to field names. A key missing from the
	 * JSON leaves its field at null or 0.
	 */
	public static class fesadata {
		private String name;
		private int    majorVersion;
		private int    minorVersion;
		private int    tinyVersion;
		private String fesaVersion;
		private int    dbId;
		private String state;
		private String description;
		public String getName() {return this.name;}
		public int getMajorVersion() {return this.majorVersion;}
		public int getMinorVersion() {return this.minorVersion;}
		public int getTinyVersion() {return this.tinyVersion;}
		public String getFesaVersion() {return this.fesaVersion;}
		public int getDbId() {return this.dbId;}
		public String getState() {return this.state;}
		public String getDescription() {return this.description;}
	}
	
	/**
	 * Unlike the class records, the deploy-unit version comes back as a single string, not as
	 * three ints.
	 */
	public static class fesaDUdata {
		private String name;
		private String version;
		private String frameworkVersion;
		private String state;
		private String description;
		public String getName() {return this.name;}
		public String getVersion() {return this.version;}
		public String getFrameworkVersion() {return this.frameworkVersion;}
		public String getState() {return this.state;}
		public String getDescription() {return this.description;}
	}

	/**
	 * Same shape as fesadata but without dbId. It is used for the classes listed under a deploy
	 * unit.
	 */
	public static class fesaDUClassData {
		private String name;
		private int majorVersion;
		private int minorVersion;
		private int tinyVersion;
		private String fesaVersion;
		private String state;
		private String description;

		public String getName() {return this.name;}
		public int getMajorVersion() {return this.majorVersion;}
		public int getMinorVersion() {return this.minorVersion;}
		public int getTinyVersion() {return this.tinyVersion;}
		public String getFesaVersion() {return this.fesaVersion;}
		public String getState() {return this.state;}
		public String getDescription() {return this.description;}
	}
	
	public static class fesaDeviceData {
		private String deviceName;
		private String serverName;
		private String classname;
		private String classversion;
		private String fecname;
		private String accelerator;
		private String acceleratorZone;
		private String timingDomain;
		
		public String getDeviceName() {return this.deviceName;}
		public String getServerName() {return this.serverName;}
		public String getClassname() {return this.classname;}
		public String getClassversion() {return this.classversion;}
		public String getFecname() {return this.fecname;}
		public String getAccelerator() {return this.accelerator;}
		public String getAcceleratorZone() {return this.acceleratorZone;}
		public String getTimingDomain() {return this.timingDomain;}
	}

	/**
	 * Returns the body and status of a GET request, and never throws. On any exception the holder
	 * keeps its initial null body and code 0.
	 */
	private static httpresponse httpGet(String url) {
		httpresponse httpresp = new httpresponse(null,0);
		try {
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			// This call sends the request, so the status is known before the body is read.
			final int responseCode = con.getResponseCode();
			LOGGER.info("\nSending 'GET' request to URL : " + url);
			LOGGER.info("Response Code : " + responseCode);
	
			// HttpURLConnection.getInputStream throws for 4xx/5xx statuses, so those cases end in
			// the catch below and report code 0, not the real status.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
	
			// Lines are joined without newlines. A JSON body parses the same either way.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
				LOGGER.trace(inputLine);
			}
			in.close();
		    LOGGER.info("Response Code : " + responseCode);
	
		    // Both values are set only after the whole body has been read, so a partial read never
		    // reports a usable response.
		    httpresp.setResponse(response);
		    httpresp.setResponseCode(responseCode);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	    return httpresp;
	}
	// GET calls
	public static boolean isClassInDB(final String name, final String version) {
		boolean isAvailable = false;
		// Each dot-separated version part is added as its own path segment, each followed by
		// File.separator. With '/' as separator, name X and version 1.2.3 give
		// .../equipment-model/X/1/2/3/.
		String url = BASE_URL + CLASS_URL + name;
		if (version != null && !version.isEmpty() ) {
			url = url + File.separator;
			String[] vv = version.split("\\.");
			for (String v: vv) { url = url + v + File.separator; }
		}
		
		httpresponse response = httpGet(url);
		if (response.getResponseCode() == 200) {
			// An empty JSON array "[]" has length 2, so it counts as not found, while any
			// non-empty array is longer.
			if (response.getResponse().length() > 2) {
				// [{...}] is a valid output
				isAvailable = true;
			}
		}
	    LOGGER.trace("Response Code : " + response.getResponseCode());
	    return isAvailable;
	}

	public static boolean isDUInDB(final String name, final String version) {
		boolean isAvailable = false;
		String url = BASE_URL + DU_URL + name;
		if (version != null && !version.isEmpty() ) {
			url = url + File.separator;
			String[] vv = version.split("\\.");
			for (String v: vv) { url = url + v + File.separator; }
		}
		
		httpresponse response = httpGet(url);
		if (response.getResponseCode() == 200) {
			if (response.getResponse().length() > 2) {
				// [{...}] is a valid output
				isAvailable = true;
			}
		}
	    LOGGER.trace("Response Code : " + response.getResponseCode());
	    return isAvailable;
	}

	public static boolean isInstanceInDB(final String duName, final String fecName) {
		boolean isAvailable = false;
		// Both the deploy-unit name and the front-end name go into the path, and the device list
		// under them decides existence.
		String url = BASE_URL + INSTANCE_URL + duName + File.separator + fecName + File.separator + DEVICE_URL;

		httpresponse response = httpGet(url);
		if (response.getResponseCode() == 200) {
			if (response.getResponse().length() > 2) {
				// [{...}] is a valid output
				isAvailable = true;
			}
		}
	    LOGGER.trace("Response Code : " + response.getResponseCode());
	    return isAvailable;
	}

	public static boolean isDeviceInDB(final String name) {
		boolean isAvailable = false;
		// Devices are looked up by name only, with no version segments.
		String url = BASE_URL + DEVICE_URL + name;

		httpresponse response = httpGet(url);
		if (response.getResponseCode() == 200) {
			if (response.getResponse().length() > 2) {
				// [{...}] is a valid output
				isAvailable = true;
			}
		}
	    LOGGER.trace("Response Code : " + response.getResponseCode());
	    return isAvailable;
	}

	/**
	 * Returns null, not an empty array, when the request fails, the status is not 200 or the array
	 * is empty.
	 */
	public static fesadata[] getClassData(final String name, final String version) {
		fesadata[] data = null;
		String url = BASE_URL + CLASS_URL + name;
		if (version != null && !version.isEmpty() ) {
			url = url + File.separator;
			String[] vv = version.split("\\.");
			for (String v: vv) { url = url + v + File.separator; }
		}
		
		httpresponse response = httpGet(url);
		if (response.getResponseCode() == 200) {
			if (response.getResponse().length() > 2) {
				// [{...}] is a valid output
				LOGGER.info(response.getResponse().toString());
				Gson gson = new Gson();
				// httpGet catches only transport errors, so a body that is not a JSON array of
				// these records makes Gson's parse error reach the caller.
				data = gson.fromJson(response.getResponse().toString(), fesadata[].class);
			}
		}
	    LOGGER.trace("Response Code : " + response.getResponseCode());
	    return data;
	}

	public static fesaDUdata[] getDUData(final String name, final String version) {
		fesaDUdata[] data = null;
		String url = BASE_URL + DU_URL + name;
		if (version != null && !version.isEmpty() ) {
			url = url + File.separator;
			String[] vv = version.split("\\.");
			for (String v: vv) { url = url + v + File.separator; }
		}
		
		// The URL is built the same way as in isDUInDB, so a true result there matches a non-null
		// result here for the same arguments.
		httpresponse response = httpGet(url);
		if (response.getResponseCode() == 200) {
			if (response.getResponse().length() > 2) {
				// [{...}] is a valid output
				LOGGER.trace(response.getResponse().toString());
				Gson gson = new Gson();
				data = gson.fromJson(response.getResponse().toString(), fesaDUdata[].class);
			}
		}
	    LOGGER.trace("Response Code : " + response.getResponseCode());
	    return data;
	}

	public static fesaDUClassData[] getDUClassData(final String name, final String version) {
		fesaDUClassData[] data = null;
		String url = BASE_URL + DU_URL + name;
		if (version != null && !version.isEmpty() ) {
			url = url + File.separator;
			String[] vv = version.split("\\.");
			for (String v: vv) { url = url + v + File.separator; }
		}
		// The class list is nested under the deploy unit, and its version segments, if given, come
		// before the class prefix.
		url = url + CLASS_URL;
		
		httpresponse response = httpGet(url);
		if (response.getResponseCode() == 200) {
			if (response.getResponse().length() > 2) {
				// [{...}] is a valid output
				LOGGER.trace(response.getResponse().toString());
				Gson gson = new Gson();
				data = gson.fromJson(response.getResponse().toString(), fesaDUClassData[].class);
			}
		}
	    LOGGER.trace("Response Code : " + response.getResponseCode());
	    return data;
	}

	public static fesaDeviceData[] getDeviceData(final String name) {
		fesaDeviceData[] data = null;
		String url = BASE_URL + DEVICE_URL + name;
		
		httpresponse response = httpGet(url);
		if (response.getResponseCode() == 200) {
			if (response.getResponse().length() > 2) {
				// [{...}] is a valid output
				LOGGER.trace(response.getResponse().toString());
				Gson gson = new Gson();
				// Each element becomes a fesaDeviceData whose fields Gson fills by matching JSON
				// keys.
				data = gson.fromJson(response.getResponse().toString(), fesaDeviceData[].class);
			}
		}
	    LOGGER.trace("Response Code : " + response.getResponseCode());
	    return data;
	}

}
