/*
 * Tests IOMain's command-line import and export against an in-memory MongoDB server that is
 * started before each test and shut down after it. Each test seeds or reads the "people"
 * collection through the client that IOMain itself builds. It then runs main with a mode flag,
 * database, collection and file path, and checks the resulting collection or file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class IOMainTest {
	private MongoServer server;
	private MongoCollection<Document> people;

	@Before
	public void startServer() {
		server = new MongoServer(new MemoryBackend());
		// mongo_port is static state shared with IOMain, so it must be set before getMongoDB is
		// called for the client to reach this server's port.
		IOMain.mongo_port = server.bind().getPort();
		people = IOMain.getMongoDB("db").getCollection("people");
	}

	@After
	public void stopServer() {
		server.shutdownNow();
	}

	@Test
	public void sourceReplacesTheCollection() throws Exception {
		people.insertOne(new Document("name", "Old"));
		Path in = Files.createTempFile("people", ".json");
		Files.writeString(in, "{\"name\": \"Zoé\"}\n{\"name\": \"Bob\"}\n");
		IOMain.main(new String[] {"-source", "db", "people", in.toString()});
		List<String> names = new ArrayList<>();
		people.find().forEach(d -> names.add(d.getString("name")));
		// The "Old" document must be gone and the order must follow the file's lines; "Zoé" also
		// checks that non-ASCII text survives the import.
		assertEquals(List.of("Zoé", "Bob"), names);
	}

	@Test
	public void sourceKeepsTheCollectionWhenALineFailsToParse() throws Exception {
		people.insertOne(new Document("name", "Old"));
		Path in = Files.createTempFile("people", ".json");
		// The blank second line is meant to fail after "{}" parses, so the assertion shows that no
		// partial replacement happened.
		Files.writeString(in, "{}\n\n");
		assertThrows(RuntimeException.class, () -> IOMain.main(new String[] {"-source", "db", "people", in.toString()}));
		assertEquals(List.of("Old"), people.distinct("name", String.class).into(new ArrayList<>()));
	}

	@Test
	public void dumpWritesOneDocumentALine() throws Exception {
		people.insertMany(List.of(new Document("name", "Alice"), new Document("name", "Bob")));
		Path out = Files.createTempFile("out", ".json");
		// Old text longer than the dump checks that the file is truncated rather than overwritten
		// in place.
		Files.writeString(out, "old text\nmore\nand more\n");
		IOMain.main(new String[] {"-dump", "db", "people", out.toString()});
		List<String> lines = Files.readAllLines(out);
		assertEquals(2, lines.size());
		assertEquals("Alice", Document.parse(lines.get(0)).getString("name"));
		assertEquals("Bob", Document.parse(lines.get(1)).getString("name"));
	}

	@Test
	public void fewerThanFourArgumentsPrintsTheSyntax() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// Three arguments, one short of the four the tests otherwise pass.
			IOMain.main(new String[] {"-dump", "db", "people"});
		} finally {
			// Restored in finally so a throwing main cannot leave System.out redirected for later
			// tests.
			System.setOut(stdout);
		}
		assertTrue(printed.toString("UTF-8").startsWith("Syntaxe:"));
	}
}
