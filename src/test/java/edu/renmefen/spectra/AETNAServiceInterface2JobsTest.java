/*
 * Tests drive AETNAServiceInterface2 against an AETNATCPTextServer that each test starts on a free
 * loopback port and closes afterwards. Some tests instead use scripted sockets that replay fixed
 * reply lines. The spectra are built from the server's own templates: recorded() raises the gain,
 * fetches one template and lowers the gain again. background() adds a continuum to the K40 line,
 * and foreground() adds Cs137 on top of that. The server keeps one gain shared by every
 * connection, so each helper leaves it at 0 before the next call.
 */
package edu.renmefen.spectra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each client job against the stand-in service, on spectra built from its own templates. */
public class AETNAServiceInterface2JobsTest {

	private static final String CLASSIFIER = "-mds1-det4";
	/**
	 * Every full spectrum and template has this many bins, 256, so the length checks below compare
	 * against it.
	 */
	private static final int N = AETNATCPTextServer.BINS;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AETNATCPTextServer server;
	private AETNAServiceInterface2 client;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and getPort() reports the one it chose.
		server = new AETNATCPTextServer(0);
		new Thread(server).start();
		client = new AETNAServiceInterface2(InetAddress.getLoopbackAddress(), server.getPort());
		setGain(0);
	}

	@After
	public void stop() throws Exception {
		client.close();
		server.close();
	}

	private boolean setGain(double gain) {
		// The first energy coefficient, -8, becomes the lowest bin edge, as the boundary test
		// checks. Only the gain varies between calls.
		return client.setClassifierParameters(CLASSIFIER, -8, 3085.26, 207.77, 45, 0, gain);
	}

	/** The isotope's line spectrum as recorded at the given gain; the service is left at gain 0. */
	private float[] recorded(String isotope, int counts, double gain) throws Exception {
		setGain(gain);
		// The server normalises each template to a sum of 1 at its current gain and then scales it
		// by counts.
		float[] spectrum = client.getIsotopeTemplates(CLASSIFIER, Collections.singletonList(isotope), counts).get(isotope);
		setGain(0);
		return spectrum;
	}

	/** A falling continuum with the K40 line. */
	private float[] background(double gain) throws Exception {
		float[] spectrum = recorded("K40", 3000, gain);
		for (int i = 0; i < N; i++)
			spectrum[i] += 400 * Math.exp(-i / 50.0) + 20;
		return spectrum;
	}

	private float[] foreground() throws Exception {
		// The foreground minus the background is exactly 5000 counts of the Cs137 template at gain
		// 0, which is why classify should report a concentration near 5000.
		float[] spectrum = background(0), cs137 = recorded("Cs137", 5000, 0);
		for (int i = 0; i < N; i++)
			spectrum[i] += cs137[i];
		return spectrum;
	}

	@Test
	public void setClassifierParametersIsTrueOnlyWhenAllIsAccepted() {
		assertTrue(setGain(0.1));
		// The server refuses NaN and infinite values when it parses numbers.
		assertFalse(setGain(Double.NaN));
		// The server trims the classifier name and refuses it when nothing is left.
		assertFalse(client.setClassifierParameters(" ", -8, 3085.26, 207.77, 45, 0, 0));
	}

	@Test
	public void autoGainFindsTheGainOfACs137Spectrum() throws Exception {
		// The server tries gains from -0.5 to 1.0 in steps of 0.01, so a tolerance of 0.011 allows
		// one step. Ten values where 256 are needed are refused, which yields GAIN_ERROR.
		assertEquals(0.2, client.autoGain(Arrays.asList("Cs137"), recorded("Cs137", 20000, 0.2)), 0.011);
		assertEquals(IAETNAServiceInterface.GAIN_ERROR, client.autoGain(Arrays.asList("Cs137"), new float[10]), 0);
	}

	@Test
	public void autoGainWithParametersCutsIsotopeIdsAndKeepsStartGainWhenRefused() throws Exception {
		float[] cs137 = recorded("Cs137", 20000, 0.3);
		assertEquals(0.3, client.autoGain(CLASSIFIER, Arrays.asList("Cs137-a"), cs137, null, -8, 3085.26, 207.77, 45, 0, 0.05), 0.011);
		// A refused spectrum leaves the result at the start gain, 0.05.
		assertEquals(0.05, client.autoGain(CLASSIFIER, Arrays.asList("Cs137"), new float[10], null, -8, 3085.26, 207.77, 45, 0, 0.05), 0);
		// A calibration reply that is no number, and the end of the stream, keep startGain too.
		String ok = AETNACommands.OK;
		// In both scripts the eighth reply stands where the calibration reply comes. The first
		// script puts text there, and the second ends the stream there.
		for (String[] replies : new String[][] {{ok, ok, ok, ok, ok, ok, ok, "calibration failed"}, {ok, ok, ok, ok, ok, ok, ok}})
			try (ServerSocket peer = scripted(replies)) {
				AETNAServiceInterface2 scripted = new AETNAServiceInterface2(InetAddress.getLoopbackAddress(), peer.getLocalPort());
				// The scripted peer checks nothing, so a single-bin spectrum is enough.
				assertEquals(0.05, scripted.autoGain(CLASSIFIER, Arrays.asList("Cs137"), new float[1], null, -8, 3085.26, 207.77, 45, 0, 0.05), 0);
				scripted.close();
			}
	}

	@Test
	public void autoGainBackgroundFindsTheGainFromK40() throws Exception {
		// The server calibrates against the K40 template alone, and the added continuum still
		// leaves 0.1 within one step.
		assertEquals(0.1, client.autoGainBackground(background(0.1)), 0.011);
	}

	@Test
	public void classifyFindsCs137AboveTheBackground() throws Exception {
		AETNAResult result = client.classify(CLASSIFIER, foreground(), background(0));
		assertEquals("Cs137", result.isotopes.get(0).isotope);
		// A tolerance of 50 is 1% of the 5000 counts.
		assertEquals(5000, result.isotopes.get(0).concentration, 50);
		assertEquals("Cs137", result.getMostLikelyIsotope());
		assertEquals(N, result.estimated_spectrum.length);
		assertEquals("Cs137", client.classify(CLASSIFIER, recorded("Cs137", 5000, 0)).mostLikelyIsotope);
		// Ten values are refused by the server, and classify then gives null.
		assertNull(client.classify(CLASSIFIER, new float[10]));
	}

	@Test
	public void threatFollowsTheLastClassification() throws Exception {
		client.classify(CLASSIFIER, foreground(), background(0));
		assertEquals("Cs137", client.getMostLikelyIsotope());
		// The server's category table puts Cs137 at 3, which it names Industrial, and K40 at 1.
		assertEquals(3, client.getThreatLevel());
		assertEquals("Industrial", client.getThreatLevelName());
		client.classify(CLASSIFIER, background(0));
		assertEquals("K40", client.getMostLikelyIsotope());
		assertEquals(1, client.getThreatLevel());
	}

	@Test
	public void isotopeTemplatesSumToTheCounts() throws Exception {
		Map<String, float[]> templates = client.getIsotopeTemplates(CLASSIFIER, Arrays.asList("Co60", "Am241"), 1000);
		assertEquals(2, templates.size());
		for (float[] template : templates.values()) {
			float sum = 0;
			for (float v : template)
				sum += v;
			assertEquals(N, template.length);
			// Each template is normalised to 1 and scaled by 1000; the tolerance absorbs float
			// rounding over 256 bins.
			assertEquals(1000, sum, 1);
		}
	}

	@Test
	public void energyBinLabelsAreMidpointsOfTheBoundaries() throws Exception {
		float[] boundaries = client.getEnergyBinBoundaries(CLASSIFIER);
		float[] labels = client.getEnergyBinLabels(CLASSIFIER);
		// N bins have N + 1 edges.
		assertEquals(N + 1, boundaries.length);
		assertEquals(N, labels.length);
		assertEquals(-8, boundaries[0], 1e-3);
		assertEquals((boundaries[N - 1] + boundaries[N]) / 2, labels[N - 1], 1e-3);
		// The line after the three numbers is not OK, and that alone makes the result null.
		try (ServerSocket peer = scripted(AETNACommands.OK, "0,1,2", "unknown classifier")) {
			AETNAServiceInterface2 scripted = new AETNAServiceInterface2(InetAddress.getLoopbackAddress(), peer.getLocalPort());
			assertNull(scripted.getEnergyBinBoundaries(CLASSIFIER));
			scripted.close();
		}
	}

	@Test
	public void isotopeTemplateListNamesTheLibrary() throws Exception {
		// The order is that of the server's isotope table.
		assertEquals(Arrays.asList("Am241", "Cs137", "Co60", "K40", "Tl208", "I131"), client.getIsotopeTemplateList(CLASSIFIER));
	}

	@Test
	public void saveForReachbackWritesTheRecords() throws Exception {
		client.classify(CLASSIFIER, foreground(), background(0));
		// The server appends .txt and returns the absolute path of the file it wrote.
		File file = new File(client.saveForReachback(new File(folder.getRoot(), "reachback").getPath()));
		String records = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(records, records.contains("most likely isotope: Cs137"));
		assertTrue(records, records.contains("classifier: " + CLASSIFIER));
	}

	@Test
	public void getFloatArrayTakesEveryIncomingSeparator() {
		// Spaces around commas, semicolons and tabs all split fields, and "4" without a decimal
		// point still parses.
		assertArrayEquals(new float[] {1, 2, 3, 4}, AETNAServiceInterface2.getFloatArray("1.0 , 2.0;\t3.0\t4"), 0);
		assertNull(AETNAServiceInterface2.getFloatArray(null));
	}

	/** A peer that sends the reply lines in order, ends its output, then reads until the client closes. */
	private static ServerSocket scripted(String... replies) throws Exception {
		// The socket takes a backlog of one connection and is bound to loopback on a free port.
		ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = peer.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				for (String reply : replies)
					out.println(reply);
				// Ending the output lets the client read end of stream wherever replies run out.
				// Draining the input afterwards keeps the socket open until the client closes.
				s.shutdownOutput();
				while (in.readLine() != null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		return peer;
	}

	/** A service that prefixes its concentrations, sorts them otherwise and sends a field without '='. */
	@Test
	public void classifyDropsTheConcentrationPrefixAndSortsHighestFirst() throws Exception {
		String ok = AETNACommands.OK;
		// The first reply field carries a prefix before K40, and "junk" has no '='. The last two
		// lines are the estimate and the most likely isotope.
		try (ServerSocket peer = scripted(ok, ok, ok, ok, "-{run 7}K40=2.5;Cs137=40;junk;I131=0.5", "1,2;3", "Cs137")) {
			AETNAServiceInterface2 scripted = new AETNAServiceInterface2(InetAddress.getLoopbackAddress(), peer.getLocalPort());
			List<AETNAResult.IsotopeConcentraion> isotopes = scripted.classify(CLASSIFIER, new float[] {1}).isotopes;
			// Only three isotopes are listed, highest concentration first: the prefix is gone and
			// the field without '=' is left out.
			assertEquals("[Cs137: 40.0, K40: 2.5, I131: 0.5]", isotopes.toString());
			scripted.close();
		}
	}
}
