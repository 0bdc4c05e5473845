/*
 * Runs DataManagementTool on a fixture archive, first directly from the unmarshalled config and
 * then as the archive server does. It checks that both write the same actions list and that only
 * expired, unprotected data sets appear in it. It also checks that Action equality covers the file
 * and source id, not just the creation time.
 */
package nl.ixvodex.archive.server.datamanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.archive.server.tools.DataManagementFixture;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.DataManagementComplexType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataManagementToolTest {

	@Test
	void runAndRunFromArchiveServerListEachExpiredDataSetWithItsAction(@TempDir File root) throws Exception {
		DataManagementFixture archive = new DataManagementFixture(root);
		DataManagementComplexType config = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(archive.configFile)),
				archive.configFile.getPath(), DataManagementComplexType.class);
		File actionsFile = new File(root, "server/actions.csv");
		List<String> progress = new ArrayList<>();

		// run must return true. runFromArchiveServer then writes actionsFile and reports progress
		// through the callback; both outputs must match the fixture's output file line for line.
		assertTrue(DataManagementTool.run(config));
		DataManagementTool.runFromArchiveServer(archive.configFile, archive.events, archive.config, actionsFile, progress::add);

		List<String> lines = Files.readAllLines(archive.output.toPath());
		assertEquals(lines, Files.readAllLines(actionsFile.toPath()));
		// List.remove(Object) drops only the first empty string, which is the blank line after the
		// header.
		lines.remove(""); // the header ends with an empty line
		assertEquals("Creation time,file,action,type,source id", lines.get(0));
		// protected by the event (rating curves, products, a log spanning it), young, backup folder, mixed sources: left out
		assertEquals(4, lines.size(), String.join("\n", lines));
		// Lines must appear in this order: both deletes, then the compress. Only the observed line
		// carries a source id.
		assertTrue(lines.get(1).endsWith("," + archive.folder("messages/storm") + ",delete,MESSAGES,"), lines.get(1));
		assertTrue(lines.get(2).endsWith("," + archive.folder("snapshot/old") + ",delete,SNAPSHOT,"), lines.get(2));
		assertTrue(lines.get(3).endsWith("," + archive.folder("observed/radar") + ",compress,OBSERVED,radar"), lines.get(3));
		assertTrue(progress.contains("analysing data set:" + new File(archive.folder("snapshot/old"), "metaData.xml").getAbsolutePath()), progress.toString());
		// The last progress message must report 8 metadata files analysed and 3 actions, one for
		// each line below the header.
		assertEquals("Task finished. 8 metadata files were analyzed, 3 actions were found.", progress.get(progress.size() - 1));
	}

	@Test
	void actionsOfTheSameCreationTimeAreEqualOnlyForTheSameDataSet() {
		Action action = new Action(1000L, new File("a"), "delete", Action.Type.OBSERVED, "radar");
		assertEquals(action, new Action(1000L, new File("a"), "delete", Action.Type.OBSERVED, "radar"));
		assertNotEquals(action, new Action(1000L, new File("b"), "delete", Action.Type.OBSERVED, "radar"));
		// Same time, file and action but a different source id still makes the actions unequal.
		assertNotEquals(action, new Action(1000L, new File("a"), "delete", Action.Type.OBSERVED, "gauges"));
	}
}
