/*
 * Runs the session program AETNAServiceInterface2Test.main against an AETNATCPTextServer listening
 * on the port that messages.properties sets. Everything main prints is captured and then searched
 * for the outcome of each step.
 */
package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import edu.renmefen.spectra.AETNATCPTextServer;
import edu.renmefen.spectra.Messages;

/** The session program, run from the repo root against the stand-in on the configured port. */
public class SessionProgramTest {

	@Test
	public void mainRunsAWholeSession() throws Exception {
		AETNATCPTextServer server = new AETNATCPTextServer(Integer.parseInt(Messages.getString("AETNATCPTextServer.PortNumber")));
		new Thread(server).start();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Replacing System.out captures main's printing, and autoflush ensures every line reaches
		// the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			AETNAServiceInterface2Test.main(new String[0]);
		} finally {
			System.setOut(console);
			server.close();
		}
		String out = printed.toString();
		assertTrue(out, out.contains("parameters set: true"));
		// One gain step is 0.01, so 0.011 allows for it.
		assertEquals(0.15, Double.parseDouble(find("new gain is: (\\S+)", out)), 0.011);
		assertTrue(out, out.contains("Most likely isotope is: Cs137"));
		assertTrue(out, new File(find("Reachback file: (.+)", out)).isFile());
		assertEquals(0.08, Double.parseDouble(find("New gain is: (\\S+)", out)), 0.011);
	}

	private static String find(String regex, String out) {
		Matcher m = Pattern.compile(regex).matcher(out);
		assertTrue(out, m.find());
		// The group is trimmed because the reachback path pattern captures to the end of the line.
		return m.group(1).trim();
	}
}
