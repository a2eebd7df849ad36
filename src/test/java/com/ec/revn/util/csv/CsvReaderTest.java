/*
 * Feeds CsvReader a map item that holds a list and expects an IllegalStateException naming the '['
 * token; the 10-second timeout fails the test if read() never returns.
 */
package com.ec.revn.util.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class CsvReaderTest {

	@Test(timeout = 10000)
	public void aListInsideAMapIsRefusedInsteadOfReadForever() throws Exception {
		try {
			new CsvReader(new StringReader("{a=[x]}\n")).read();
			fail("list inside a map accepted");
		} catch (IllegalStateException ex) {
			assertEquals("Illegal token 'Token - KeyWord, '['' found inside an item", ex.getMessage());
		}
	}
}
