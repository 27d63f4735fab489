/*
 * Declares the operations offered to callers of the spectrum-analysis service: classification,
 * template lookup, calibration and gain search, energy-bin lookup and closing.
 * AETNAServiceInterface2 implements them over a socket.
 */
package edu.renmefen.spectra;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IAETNAServiceInterface {
	/**
	 * gain value returned when the gain could not be determined.
	 */
	public final static double GAIN_ERROR=-9999;

	public abstract AETNAResult classify(String classifier,float[] spectrum,float[] background) throws IOException ;

	public abstract AETNAResult classify(String classifier,float[] spectrum) throws IOException ;

	public abstract Map<String, float[]> getIsotopeTemplates(String classifier,Collection<String> isotopeIDs,
			int counts) throws IOException;

	public abstract boolean setClassifierParameters(String classifierId,
			double a0, double a1, double a2, double a3, double eLow, double gain);

	/**
	 * In AETNAServiceInterface2, failure returns startGain rather than GAIN_ERROR.
	 */
	public abstract double autoGain(String classifier, Collection<String> isotopeIDs,
			float[] foreground, float[] background, double a0, double a1,
			double a2, double a3, double low, double startGain);

	/**
	 * In AETNAServiceInterface2, failure here returns GAIN_ERROR rather than throwing.
	 */
	public abstract double autoGainBackground(float[] background);

	public abstract List<String> getIsotopeTemplateList(String classifierName) throws IOException;

	public abstract float[] getEnergyBinBoundaries(String classifier) throws IOException;

	public abstract float[] getEnergyBinLabels(String classifier) throws IOException;

	public abstract void close() throws IOException;

}
