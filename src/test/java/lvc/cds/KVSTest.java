/*
 * Tests the KVS store with JUnit 4, covering file loading, a write and reload round trip, adding,
 * replacing, regex filtering, clearing and bad input. Each test builds its own KVS. The write
 * helper puts input text into a fresh file under the TemporaryFolder rule, which JUnit sets up
 * before and removes after each test. json builds the one-key objects stored as values.
 */
package lvc.cds;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KVSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String text) throws Exception {
		File f = this.tmp.newFile();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	private static JSONObject json(String k, Object v) {
		JSONObject j = new JSONObject();
		j.put(k, v);
		return j;
	}

	@Test
	public void readInFileLoadsEachEntry() throws Exception {
		KVS kvs = new KVS();
		String in = write("[{\"a\": {\"n\": 1}}, {\"b\": {\"n\": 2}}]");
		// Counting entries in /proc/self/fd before and after the read shows whether the reader
		// closed its file; this only works where /proc exists.
		File fds = new File("/proc/self/fd");
		int open = fds.list().length;
		kvs.readInFile(in);
		assertEquals("file handle left open", open, fds.list().length);
		assertEquals(2, kvs.getSize());
		// json-simple parses whole numbers as Long, so the expected values are 1L and 2L.
		assertEquals(1L, kvs.getValue("a").get("n"));
		assertEquals(2L, kvs.getValue("b").get("n"));
	}

	@Test
	public void writeOutFileRoundTripsAndMarksEmptyStore() throws Exception {
		KVS kvs = new KVS();
		kvs.add("a", json("n", 1L));
		kvs.add("b", json("s", "x"));
		kvs.add("c", json("t", true));
		String out = this.tmp.newFile().getPath();
		kvs.writeOutFile(out);
		KVS back = new KVS();
		back.readInFile(out);
		assertEquals(3, back.getSize());
		for (String k : new String[] {"a", "b", "c"}) {
			assertEquals(kvs.getValue(k), back.getValue(k));
		}

		// An empty store writes the plain text "The KVS was empty", not JSON.
		new KVS().writeOutFile(out);
		assertEquals("The KVS was empty", Files.readString(new File(out).toPath()));
	}

	@Test
	public void addThenLookUp() {
		KVS kvs = new KVS();
		JSONObject v = json("n", 1L);
		assertNull(kvs.add("a", v));
		assertSame(v, kvs.getValue("a"));
		assertTrue(kvs.containsKey("a"));
		assertFalse(kvs.containsKey("b"));
		assertEquals(1, kvs.getSize());
	}

	@Test
	public void setValueReplacesOnlyPresentKeys() {
		KVS kvs = new KVS();
		JSONObject old = json("n", 1L);
		JSONObject neu = json("n", 2L);
		kvs.add("a", old);
		assertSame(old, kvs.setValue("a", neu));
		assertSame(neu, kvs.getValue("a"));
		// An absent key returns null and is not inserted.
		assertNull(kvs.setValue("b", neu));
		assertFalse(kvs.containsKey("b"));
		assertEquals(1, kvs.getSize());
	}

	@Test
	public void filterKeepsKeysTheWholeRegexMatches() {
		KVS kvs = new KVS();
		kvs.add("user1", json("n", 1L));
		kvs.add("user2", json("n", 2L));
		kvs.add("admin", json("n", 3L));
		kvs.add("xuser3", json("n", 4L));
		// The regex must match the whole key: "xuser3" contains "user" but is left out, so 2
		// remain.
		KVS users = kvs.filter("user.*");
		assertEquals(2, users.getSize());
		assertTrue(users.containsKey("user1") && users.containsKey("user2"));
		// The filtered store holds the same value objects, not copies.
		assertSame(kvs.getValue("user1"), users.getValue("user1"));
	}

	@Test
	public void clearEmptiesTheStore() {
		KVS kvs = new KVS();
		kvs.add("a", json("n", 1L));
		kvs.clear();
		assertEquals(0, kvs.getSize());
	}

	@Test
	public void badFilesThrow() throws Exception {
		String missing = new File(this.tmp.getRoot(), "missing.json").getPath();
		assertThrows(FileNotFoundException.class, () -> new KVS().readInFile(missing));
		String number = write("[{\"a\": 5}]");
		// A value that is not an object, here 5, fails.
		assertThrows(ArrayStoreException.class, () -> new KVS().readInFile(number));
		String malformed = write("[{\"a\": ");
		assertThrows(IllegalArgumentException.class, () -> new KVS().readInFile(malformed));
		KVS kvs = new KVS();
		kvs.add("a", json("n", 1L));
		// The folder "no" does not exist, so the write fails.
		String noFolder = new File(this.tmp.getRoot(), "no/out.json").getPath();
		assertThrows(UncheckedIOException.class, () -> kvs.writeOutFile(noFolder));
	}
}
