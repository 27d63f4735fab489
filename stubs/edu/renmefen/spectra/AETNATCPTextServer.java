/*
 * A stand-in for the classification service, a separate program that can't be had here. It speaks
 * the client's text-line protocol (AETNACommands) over a plain model: a small isotope library,
 * Gaussian line templates over a fixed number of bins, and a non-negative least-squares fit.
 */
package edu.renmefen.spectra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class AETNATCPTextServer implements Runnable {

	public static final int BINS = 256;
	private static final String[] ISOTOPES = {"Am241", "Cs137", "Co60", "K40", "Tl208", "I131"};
	/** Main gamma line energies in keV, one row per isotope. */
	private static final double[][] LINES = {{59.5}, {661.7}, {1173.2, 1332.5}, {1460.8}, {583.2, 2614.5}, {364.5}};
	/** Threat category per isotope, an index into THREAT_NAMES. */
	private static final int[] CATEGORIES = {3, 3, 3, 1, 1, 2};
	private static final String[] THREAT_NAMES = {"None", "Natural", "Medical", "Industrial"};
	private static final String NATURAL_LINE = "K40";
	/** Calibration tries the gains from -0.5 to 1.0 in steps of 0.01. */
	private static final int MIN_GAIN_PERCENT = -50, MAX_GAIN_PERCENT = 100;

	private final ServerSocket serverSocket;

	// The state of the service as a whole, shared by every connection.
	private String classifier = "";
	private double[] foreground, background, calibration;
	private int[] calibrationIsotopes;
	private double gain;
	/** a0, a1, a2, a3 and the lowest energy used in fits. */
	private double[] eCal = {0, 3000, 0, 0, 0};
	private boolean rebin;
	private double[] concentrations;
	private String concentrationsLine = "";

	public AETNATCPTextServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	/** Runs on the port that messages.properties sets, until stopped. */
	public static void main(String[] args) throws IOException {
		AETNATCPTextServer server = new AETNATCPTextServer(Integer.parseInt(Messages.getString("AETNATCPTextServer.PortNumber")));
		System.out.println("Stand-in service listening on port " + server.getPort());
		server.run();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Accepts connections, each on its own thread, until the server socket is closed. */
	public void run() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> serve(socket));
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException closed) {
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String command;
			while ((command = in.readLine()) != null) {
				out.println(answer(command, in));
			}
		} catch (IOException e) {
		}
	}

	/** Reads the command's arguments, one line each, and returns its reply lines. */
	private synchronized String answer(String command, BufferedReader in) {
		try {
			switch (command) {
			case AETNACommands.SET_CLASSIFIER:
				String name = in.readLine();
				if (name.trim().isEmpty())
					throw new IllegalArgumentException("no classifier name");
				classifier = name;
				return AETNACommands.OK;
			case AETNACommands.SET_FOREGROUND:
				foreground = numbers(in.readLine(), BINS);
				return AETNACommands.OK;
			case AETNACommands.SET_BACKGROUND:
				String bg = in.readLine();
				background = AETNACommands.NULL.equals(bg) ? null : numbers(bg, BINS);
				return AETNACommands.OK;
			case AETNACommands.SET_CALIBRATION:
				calibration = numbers(in.readLine(), BINS);
				return AETNACommands.OK;
			case AETNACommands.SET_CALIBRATION_ISOTOPE_LIST:
				calibrationIsotopes = isotopes(in.readLine());
				return AETNACommands.OK;
			case AETNACommands.SET_GAIN:
				double g = numbers(in.readLine(), 1)[0];
				if (g <= -1)
					throw new IllegalArgumentException("gain must be above -1");
				gain = g;
				return AETNACommands.OK;
			case AETNACommands.SET_ENERGY_CALIBRATION:
				eCal = numbers(in.readLine(), 5);
				return AETNACommands.OK;
			case AETNACommands.SET_REBIN:
				String r = in.readLine();
				if (!r.equals("true") && !r.equals("false"))
					throw new IllegalArgumentException("not true or false: " + r);
				rebin = Boolean.parseBoolean(r);
				return AETNACommands.OK;
			case AETNACommands.CALIBRATE:
				gain = bestGain(calibration, calibrationIsotopes);
				return String.valueOf(gain);
			case AETNACommands.BKG_CALIBRATE:
				gain = bestGain(background, isotopes(NATURAL_LINE));
				return String.valueOf(gain);
			case AETNACommands.IDENTIFY_NNLS:
				return identify();
			case AETNACommands.GET_MOST_LIKELY_ISOTOPE:
				return mostLikelyName();
			case AETNACommands.GET_THREAT_LEVEL:
				return String.valueOf(threatLevel());
			case AETNACommands.GET_THREAT_LEVEL_NAME:
				return THREAT_NAMES[threatLevel()];
			case AETNACommands.SAVE_RECORDS_FOR_REACHBACK:
				return saveRecords(in.readLine());
			case AETNACommands.GET_ISOTOPE_TEMPLATES:
				String counts = in.readLine(), list = in.readLine();
				double scale = numbers(counts, 1)[0];
				StringBuilder reply = new StringBuilder();
				for (int isotope : isotopes(list)) {
					double[] t = template(isotope, gain);
					for (int i = 0; i < BINS; i++)
						t[i] *= scale;
					reply.append(ISOTOPES[isotope]).append(AETNACommands.OUTGOING_DELIMETER).append(join(t)).append('\n');
				}
				return reply + AETNACommands.OK;
			case AETNACommands.GET_ENERGY_BIN_BOUNDARIES:
				return join(boundaries(gain)) + "\n" + AETNACommands.OK;
			case AETNACommands.GET_ISOTOPE_TEMPLATE_LIST:
				return String.join(AETNACommands.OUTGOING_DELIMETER, ISOTOPES) + "\n" + AETNACommands.OK;
			default:
				return "unknown command " + command;
			}
		} catch (Exception e) {
			return "refused: " + e;
		}
	}

	/** Parses exactly count finite numbers, refusing any other count. */
	private static double[] numbers(String line, int count) {
		String[] fields = line.split(AETNACommands.INCOMING_DELIMETER);
		if (fields.length != count)
			throw new IllegalArgumentException(fields.length + " values where " + count + " are needed");
		double[] values = new double[count];
		for (int i = 0; i < count; i++) {
			values[i] = Double.parseDouble(fields[i]);
			if (Double.isNaN(values[i]) || Double.isInfinite(values[i]))
				throw new IllegalArgumentException("not a number: " + fields[i]);
		}
		return values;
	}

	private static int[] isotopes(String line) {
		String[] names = line.split(AETNACommands.INCOMING_DELIMETER);
		int[] indices = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			indices[i] = Arrays.asList(ISOTOPES).indexOf(names[i]);
			if (indices[i] < 0)
				throw new IllegalArgumentException("unknown isotope " + names[i]);
		}
		return indices;
	}

	private static String join(double[] values) {
		if (values == null)
			return AETNACommands.NULL;
		StringBuilder s = new StringBuilder();
		for (double v : values)
			s.append(s.length() == 0 ? "" : AETNACommands.OUTGOING_DELIMETER).append((float) v);
		return s.toString();
	}

	/** Bin edges in keV: a0 + a1 x + a2 x^2 + a3 x^3 with x = i / (BINS (1 + gain)). */
	private double[] boundaries(double gain) {
		double[] edges = new double[BINS + 1];
		for (int i = 0; i <= BINS; i++) {
			double x = i / (BINS * (1 + gain));
			edges[i] = eCal[0] + x * (eCal[1] + x * (eCal[2] + x * eCal[3]));
		}
		return edges;
	}

	/** A Gaussian peak for each of the isotope's lines, wider at higher energy, summing to 1. */
	private double[] template(int isotope, double gain) {
		double[] edges = boundaries(gain), t = new double[BINS];
		double sum = 0;
		for (int i = 0; i < BINS; i++) {
			double centre = (edges[i] + edges[i + 1]) / 2;
			for (double line : LINES[isotope]) {
				double sigma = 5 + 0.02 * line;
				t[i] += (edges[i + 1] - edges[i]) * Math.exp(-0.5 * Math.pow((centre - line) / sigma, 2));
			}
			sum += t[i];
		}
		for (int i = 0; i < BINS; i++)
			t[i] /= sum;
		return t;
	}

	/**
	 * Fits y to the templates with non-negative coefficients by coordinate descent, over the bins
	 * from the energy low up. Fills c and returns the sum of squared residuals.
	 */
	private double fit(double[] y, double[][] templates, double[] c, double gain) {
		double[] edges = boundaries(gain), residual = new double[BINS];
		for (int i = 0; i < BINS; i++)
			residual[i] = edges[i] >= eCal[4] ? y[i] : 0;
		for (int sweep = 0; sweep < 200; sweep++) {
			for (int j = 0; j < templates.length; j++) {
				double tr = 0, tt = 0;
				for (int i = 0; i < BINS; i++) {
					if (edges[i] >= eCal[4]) {
						tr += templates[j][i] * residual[i];
						tt += templates[j][i] * templates[j][i];
					}
				}
				double next = tt > 0 ? Math.max(0, c[j] + tr / tt) : 0;
				for (int i = 0; i < BINS; i++)
					if (edges[i] >= eCal[4])
						residual[i] -= (next - c[j]) * templates[j][i];
				c[j] = next;
			}
		}
		double squares = 0;
		for (double r : residual)
			squares += r * r;
		return squares;
	}

	/** The gain whose templates of the given isotopes fit the spectrum best. */
	private double bestGain(double[] spectrum, int[] isotopes) {
		if (spectrum == null || isotopes == null)
			throw new IllegalStateException("no spectrum or isotope list set");
		double best = gain, bestSquares = Double.MAX_VALUE;
		for (int percent = MIN_GAIN_PERCENT; percent <= MAX_GAIN_PERCENT; percent++) {
			double g = percent / 100.0;
			double[][] templates = new double[isotopes.length][];
			for (int j = 0; j < isotopes.length; j++)
				templates[j] = template(isotopes[j], g);
			double squares = fit(spectrum, templates, new double[isotopes.length], g);
			if (squares < bestSquares) {
				best = g;
				bestSquares = squares;
			}
		}
		return best;
	}

	/** Fits the foreground less the background to every template: the concentrations, then the estimate. */
	private String identify() {
		if (foreground == null)
			throw new IllegalStateException("no foreground set");
		double[] y = foreground.clone();
		if (background != null)
			for (int i = 0; i < BINS; i++)
				y[i] -= background[i];
		double[][] templates = new double[ISOTOPES.length][];
		for (int j = 0; j < ISOTOPES.length; j++)
			templates[j] = template(j, gain);
		concentrations = new double[ISOTOPES.length];
		fit(y, templates, concentrations, gain);
		double[] estimate = new double[BINS];
		StringBuilder line = new StringBuilder();
		for (int j = 0; j < ISOTOPES.length; j++) {
			line.append(j == 0 ? "" : ";").append(ISOTOPES[j]).append('=').append((float) concentrations[j]);
			for (int i = 0; i < BINS; i++)
				estimate[i] += concentrations[j] * templates[j][i];
		}
		concentrationsLine = line.toString();
		return concentrationsLine + "\n" + join(estimate);
	}

	/** The index of the isotope with the highest concentration, or -1 when none is above zero. */
	private int mostLikely() {
		int best = -1;
		for (int j = 0; concentrations != null && j < ISOTOPES.length; j++)
			if (concentrations[j] > 0 && (best < 0 || concentrations[j] > concentrations[best]))
				best = j;
		return best;
	}

	private String mostLikelyName() {
		return mostLikely() < 0 ? "None" : ISOTOPES[mostLikely()];
	}

	private int threatLevel() {
		return mostLikely() < 0 ? 0 : CATEGORIES[mostLikely()];
	}

	/** Writes what was last set and identified to DEST.txt and returns that file's path. */
	private String saveRecords(String dest) throws IOException {
		File file = new File(dest + ".txt").getAbsoluteFile();
		try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
			w.println("classifier: " + classifier);
			w.println("energy calibration: " + join(eCal));
			w.println("gain: " + gain);
			w.println("rebin: " + rebin);
			w.println("foreground: " + join(foreground));
			w.println("background: " + join(background));
			w.println("concentrations: " + concentrationsLine);
			w.println("most likely isotope: " + mostLikelyName());
		}
		return file.getPath();
	}
}
