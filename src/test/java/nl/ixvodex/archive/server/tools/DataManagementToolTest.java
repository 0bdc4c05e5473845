/*
 * Runs the data-management tool's main on the fixture archive and checks the CSV of expired data
 * sets it writes. It also checks the messages main prints to standard error for a missing config
 * file and for an output path that is a folder.
 */
package nl.ixvodex.archive.server.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataManagementToolTest {

	@Test
	void listsEachExpiredDataSetWithItsAction(@TempDir File root) throws Exception {
		DataManagementFixture archive = new DataManagementFixture(root);

		DataManagementTool.main(new String[]{archive.configFile.getPath()});

		List<String> lines = Files.readAllLines(archive.output.toPath());
		lines.remove(""); // the header ends with an empty line
		assertEquals("Creation time,file,action,type", lines.get(0));
		// sorted by creation time; protected, young, mixed-source and (for this version) unsupported kinds are left out
		assertEquals(3, lines.size(), String.join("\n", lines));
		// endsWith skips the creation-time column, whose value depends on NOW.
		assertTrue(lines.get(1).endsWith("," + archive.folder("messages/storm") + ",delete,MESSAGES"), lines.get(1));
		assertTrue(lines.get(2).endsWith("," + archive.folder("observed/radar") + ",compress,OBSERVED"), lines.get(2));
	}

	@Test
	void reportsAMissingConfigFileAndAnOutputFolder(@TempDir File root) throws Exception {
		// Standard error is swapped for a buffer and restored in finally, so later tests print
		// normally even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		System.setErr(new PrintStream(messages, true));
		try {
			DataManagementTool.main(new String[]{new File(root, "absent.xml").getPath()});
			DataManagementFixture archive = new DataManagementFixture(root);
			// Aims the output at root, a folder, replacing the config that named actions.csv, so
			// the second run must refuse to write.
			archive.writeConfig(root);
			DataManagementTool.main(new String[]{archive.configFile.getPath()});
		} finally {
			System.setErr(err);
		}
		assertTrue(messages.toString().contains("Config File not found"), messages.toString());
		assertTrue(messages.toString().contains("the outfile is a directory"), messages.toString());
		// No CSV at the default place shows that neither run wrote one.
		assertFalse(new File(root, "actions.csv").exists());
	}
}
