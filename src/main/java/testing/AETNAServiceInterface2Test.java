/*
 * Reads four spectra from text files in the working directory and drives one service object
 * through a fixed sequence of calls, printing each result. The sequence is: set classifier
 * parameters, auto-gain on a Cs137 spectrum, classify foreground against background, read the
 * result getters, save a reachback file, then auto-gain from a background calibration spectrum.
 * readSpectrum returns null when a file cannot be read, and main then exits before creating the
 * service.
 */
package testing;

import edu.renmefen.spectra.AETNAServiceInterface2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class AETNAServiceInterface2Test {

	public static void main(String[] args) {
		
		float[] foreground = readSpectrum(new File("testForegroundSpectrum.txt"));
		float[] background = readSpectrum(new File("testBackgroundSpectrum.txt"));
		float[] cs137 = readSpectrum(new File("testCs137Spectrum.txt"));
		float[] backgroundCal = readSpectrum(new File("testBackgroundCalSpectrum.txt"));
		if(foreground==null || background==null || cs137==null || backgroundCal==null) return;
		try {
			AETNAServiceInterface2 serviceInterface = new AETNAServiceInterface2();
			
			String classifierName = "-mds1-det4";
			double a0,a1,a2,a3,eLow;
			a0 = -8.0;
			a1 = 3085.26;
			a2 = 207.77;
			a3 = 45.0;
			eLow = 0.0;
			double initialGain = 0.0;
			// The returned flag is only printed, so the run continues even when it is false.
			boolean set = serviceInterface.setClassifierParameters(classifierName, a0, a1, a2, a3, eLow, initialGain);
			
			System.out.println("parameters set: "+set);
			
			ArrayList<String> calIsotopes = new ArrayList<String>();
			calIsotopes.add("Cs137");
			
			double newGain = serviceInterface.autoGain(calIsotopes, cs137);
			System.out.println("new gain is: "+newGain);
			
			// Results come back through the getters called after classify.
			serviceInterface.classify(classifierName, foreground, background);
			String mostLikely = serviceInterface.getMostLikelyIsotope();
			System.out.println("Most likely isotope is: "+mostLikely);
			
			int threatLevel = serviceInterface.getThreatLevel();
			System.out.println("Theat level is: "+threatLevel);
			
			String threatLevelName = serviceInterface.getThreatLevelName();
			System.out.println("Threat level name is: "+threatLevelName);
			
			String reachbackFile = serviceInterface.saveForReachback("testReachback");
			System.out.println("Reachback file: "+reachbackFile);
			
			double newGainCal = serviceInterface.autoGainBackground(backgroundCal);
			System.out.println("New gain is: "+newGainCal);
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		
	}

	/** Reads a spectrum stored as whitespace-separated bin counts on the file's first line. */
	public static float[] readSpectrum(File file) {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String str = in.readLine();
			
			// Leading and trailing whitespace is dropped and any run of whitespace separates two bins.
			String[] strings = str.trim().split("\\s+");
			float[] ret = new float[strings.length];
			int i=0;
			
			for(String s : strings) {
				try {
					// The index is taken and incremented before parseFloat runs. A bad token
					// therefore leaves that bin at 0 and keeps later values in place: for "1 x 3"
					// the result is {1, 0, 3}.
					ret[i++] = Float.parseFloat(s);
				}
				catch (NumberFormatException nfe) { nfe.printStackTrace(); }
			}
			System.out.println(file.getName()+" has "+ret.length+" bins.");
			return ret;
		} catch (FileNotFoundException e) {e.printStackTrace();} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when the file cannot be opened or read, so main then stops.
		return null;
	}
}
