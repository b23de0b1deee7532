/*
 * Tests how ValidationJob.markerAttributes turns a FesaDocumentError into the attribute map of an
 * Eclipse problem marker. The error level becomes the marker severity, and the message and the
 * source id are copied. The position becomes either a line number or a path location.
 */
package cern.fesa.plugin.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.junit.jupiter.api.Test;

class ValidationJobTest {

	@Test
	void resultsBecomeProblemMarkersAtTheirPlace() {
		Map<String, Object> error = ValidationJob.markerAttributes(new FesaDocumentError(ErrorLevel.ERROR, "bad value", 12, 5, null));
		assertEquals(IMarker.SEVERITY_ERROR, error.get(IMarker.SEVERITY));
		assertEquals("bad value", error.get(IMarker.MESSAGE));
		assertEquals(12, error.get(IMarker.LINE_NUMBER));
		assertFalse(error.containsKey(IMarker.LOCATION));
		assertEquals(ValidationJob.MARKER_SOURCE, error.get(IMarker.SOURCE_ID));

		// A line and column of -1 give a map with no LINE_NUMBER; the path then becomes LOCATION.
		Map<String, Object> warning = ValidationJob.markerAttributes(new FesaDocumentError(ErrorLevel.WARNING, "odd name", -1, -1,
				"/equipment-model/interface[1]"));
		assertEquals(IMarker.SEVERITY_WARNING, warning.get(IMarker.SEVERITY));
		assertFalse(warning.containsKey(IMarker.LINE_NUMBER));
		assertEquals("/equipment-model/interface[1]", warning.get(IMarker.LOCATION));
	}
}
