/*
 * Runs EventCatalogue against a local EventService, started for each test on a free port, with all
 * files in the temporary folder. The first test uploads, deactivates and adds events, then
 * downloads them into a second catalogue. The second test writes an event straight into the
 * server's store and downloads its attachments. Requests carry the bearer token from provider,
 * which the service records.
 */
package nl.ixvodex.archive.catalogue;

import static nl.ixvodex.archive.catalogue.EventCatalogueTest.MAX;
import static nl.ixvodex.archive.catalogue.EventCatalogueTest.MIN;
import static nl.ixvodex.archive.catalogue.EventCatalogueTest.T0;
import static nl.ixvodex.archive.catalogue.EventCatalogueTest.event;
import static nl.ixvodex.archive.catalogue.EventCatalogueTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpHeaders;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eventservice.EventService;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventWriter;
import nl.ixvodex.fews.common.http.HttpHeadersProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventCatalogueServiceTest {

	@TempDir
	File folder;
	EventService service;
	String baseUrl;
	/**
	 * The headers hold one Authorization value; the always-true filter keeps it.
	 */
	final HttpHeadersProvider provider = () -> HttpHeaders.of(Map.of("Authorization", List.of("Bearer t")), (k, v) -> true);

	@BeforeEach
	void start() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the service can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		baseUrl = "http://127.0.0.1:" + port;
		service = EventService.start(port, new File(folder, "server"));
	}

	@AfterEach
	void stop() {
		// Stopped after each test, so the next test starts a fresh service.
		service.stop();
	}

	@Test
	void uploadedEventsAreDownloadedIntoAnotherFolder() throws Exception {
		File local = new File(folder, "local");
		File report = new File(folder, "report.txt");
		Files.writeString(report.toPath(), "report");
		EventCatalogue catalogue = new EventCatalogue(local);
		Event e1 = event(local, "e1", "Area 1", "flood", "Flood", null, T0);
		catalogue.addEvent(e1);
		EventCatalogue.updateEvent("Flood", null, T0, T0 + 1000, "Dike", null, new String[]{report.getPath()}, e1);
		// The upload must send the provider's token and leave no event marked as changed.
		catalogue.uploadEvents(baseUrl, provider);
		assertEquals("Bearer t", service.lastAuthorization);
		assertFalse(catalogue.isContainsChangedEvents());

		// The only event read here, e1, is deactivated; the last argument true includes inactive
		// events.
		EventCatalogue.deactivate(catalogue.readEvents(null, null, null, null, MIN, MAX, true)[0]);
		catalogue.addEvent(event(local, "e2", "Area 1", "flood", "Storm", null, T0));
		catalogue.uploadEvents(baseUrl, provider);
		// A repeat upload with nothing changed must send no further requests.
		int requests = service.requests.size();
		catalogue.uploadEvents(baseUrl, provider);
		assertEquals(requests, service.requests.size());

		EventCatalogue other = new EventCatalogue(new File(folder, "other"));
		// The second catalogue uses its own folder and fetches area Area 1 from the server.
		other.downloadEventsFromServer("Area 1", baseUrl);
		other.loadEvents();
		assertEquals(Set.of("e1", "e2"), ids(other.readEvents(null, null, "Area 1", null, MIN, MAX, true)));
		// Without inactive events only e2 remains, so e1's deactivation reached the server.
		assertEquals(Set.of("e2"), ids(other.readEvents(null, null, null, null, MIN, MAX, false)));
		// The attachment ends up under the area and event folder of the second catalogue.
		assertEquals("report", Files.readString(new File(folder, "other/Area 1/e1/report.txt").toPath()));
	}

	@Test
	void attachmentsAreDownloadedIntoTheAreaFolder() throws Exception {
		File server = new File(folder, "server/events");
		Event e1 = event(server, "e1", "A", "flood", "Flood", null, T0);
		// The second attachment path climbs two folders above the event's folder.
		e1.updateEvent("Flood", null, T0, T0 + 1000, null, new String[]{"e1/a.txt", "e1/../../secret.txt"}, null);
		EventWriter.write(e1);
		Files.createDirectories(e1.getAttachmentDirectory().toPath());
		Files.writeString(new File(e1.getAttachmentDirectory(), "a.txt").toPath(), "a");

		// Downloads e1 into the download folder, laid out as area/event.
		new EventCatalogue(folder).downloadAttachment(new Event[]{e1}, baseUrl, new File(folder, "download"), provider);

		assertTrue(new File(folder, "download/A/e1.xml").isFile());
		assertEquals("a", Files.readString(new File(folder, "download/A/e1/a.txt").toPath()));
		// No request may name the path that leads outside the event folder.
		assertTrue(service.requests.stream().noneMatch(r -> r.contains("secret")));
	}
}
