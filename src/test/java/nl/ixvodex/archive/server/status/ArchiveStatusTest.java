/*
 * Checks that two statuses differing only in their second and fifth constructor arguments are
 * equal and share a hash code, so equality and hashing must ignore those two values.
 */
package nl.ixvodex.archive.server.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ArchiveStatusTest {

	@Test
	void statusesThatAreEqualHashAlike() {
		ArchiveStatus status = new ArchiveStatus(List.of(), "1.0", 10, 2000, 5_000_000_000L, true, List.of());
		ArchiveStatus sameStatus = new ArchiveStatus(List.of(), "1.1", 10, 2000, 5_000_000_001L, true, List.of());
		assertEquals(status, sameStatus);
		assertEquals(status.hashCode(), sameStatus.hashCode());
	}
}
