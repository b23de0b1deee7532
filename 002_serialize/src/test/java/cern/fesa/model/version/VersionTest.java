/*
 * Checks Version parsing, ordering and equality. Strings of three dot-separated numbers may take
 * the "-dev" suffix. A development build orders before the release with the same numbers.
 * Surrounding whitespace is ignored, and equal versions also serve as equal map keys.
 */
package cern.fesa.model.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.exception.FesaException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void versionsAreOrderedNumerically() throws Exception {
		Version v420 = new Version("4.2.0");
		// Compared as numbers: as text, "10" would sort before "9".
		assertTrue(new Version("10.0.0").greaterThan(new Version("9.9.9")));
		assertTrue(new Version("4.10.0").greaterThan(v420));
		assertTrue(new Version("4.2.1").greaterThan(v420));
		assertTrue(v420.greaterOrEqual(new Version(4, 2, 0)));
		assertFalse(v420.greaterThan(new Version(4, 2, 0)));
		assertTrue(new Version("2.3.2").lowerThan(v420));
		assertFalse(v420.lowerThan(v420));
		// a development build comes before the release of the same numbers
		Version dev = new Version("4.2.0-dev");
		assertTrue(dev.isDev());
		assertFalse(v420.isDev());
		assertTrue(dev.lowerThan(v420));
		// So 4.2.0-dev lies between 4.1.9 and 4.2.0.
		assertTrue(dev.greaterThan(new Version("4.1.9")));
		assertEquals("4.2.0-dev", dev.toString());
	}

	@Test
	void versionsAreValues() throws Exception {
		Map<Version, String> map = Map.of(new Version(4, 2, 0), "x");
		// Equal after trimming, with matching hash codes, since the lookup goes through a hash
		// map.
		assertEquals("x", map.get(new Version(" 4.2.0 ")));
		assertFalse(new Version("4.2.0").equals(new Version("4.2.0-dev")));
		assertEquals("4.2.0", new Version(4, 2, 0).toString());
	}

	@Test
	void malformedVersionsAreRejected() {
		// The eleven-digit component must be rejected rather than wrapped or cut; "-dev" is the
		// only suffix accepted.
		for (String s : new String[] { "4.2", "4.2.0.1", "a.b.c", "4..0", "4.2.-1", "", "4.2.0-beta", "99999999999.0.0" }) {
			assertThrows(FesaException.class, () -> new Version(s), s);
		}
		assertThrows(FesaException.class, () -> new Version((String) null));
	}
}
