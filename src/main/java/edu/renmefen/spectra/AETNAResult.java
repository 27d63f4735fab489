/*
 * Carries the outcome of one classification: the isotope rated most likely, the isotope
 * concentrations, the service's estimated spectrum and the input spectrum, plus identifiers and
 * raw data set by callers. AETNAServiceInterface2.classify fills the public list and array fields
 * directly. The setters store references to the given arrays rather than copies.
 */
package edu.renmefen.spectra;

import java.util.LinkedList;
import java.util.List;

public class AETNAResult {

	/**
	 * Starts as an empty string rather than null, so reading it before classification gives "".
	 */
	public String mostLikelyIsotope = "";

	/**
	 * Pairs an isotope name with its concentration, parsed from a "name=value" field of the
	 * service reply. toString prints, for example, "X: 0.5".
	 */
	public static class IsotopeConcentraion {
		public String isotope;
		public float concentration;

		public IsotopeConcentraion(String isotope, float concentration) {
			this.isotope = isotope;
			this.concentration = concentration;
		}

		@Override
		public String toString() {
			return isotope + ": " + concentration;
		}
	}

	/**
	 * Set by classify from the second reply line of the identify command; null until then.
	 */
	public float[] estimated_spectrum;
	public List<IsotopeConcentraion> isotopes = new LinkedList<IsotopeConcentraion>();
	public List<IsotopeConcentraion> clusterConcentrations = new LinkedList<IsotopeConcentraion>();
	private String classifierId;
	private String detectorId;
	private float[] spectrum;
	private long timestamp;
	private float[] rawSpectrum;
	private float[] rawBkgSpectrum;

	public AETNAResult(String classifier) {
		this.classifierId = classifier;
	}

	public void setClassifiedSpectrum(float[] classifiedSpectrum) {
		this.spectrum = classifiedSpectrum;
	}

	public float[] getClassifiedSpectrum() {
		return spectrum;
	}

	public void setDetectorId(String detectorId) {
		this.detectorId = detectorId;
	}

	public String getClassifierId() {
		return classifierId;
	}

	public String getDetectorId() {
		return detectorId;
	}

	public String getMostLikelyIsotope()
	{
		return mostLikelyIsotope;
	}
	public void setMostLikelyIsotope(String mostLikelyIsotope) {
		this.mostLikelyIsotope = mostLikelyIsotope;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp  = timestamp;

	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setRawSpectrum(float[] rawSpectrum) {
		this.rawSpectrum = rawSpectrum;
	}

	public void setBkgRawSpectrum(float[] rawBkgSpectrum) {
		this.rawBkgSpectrum= rawBkgSpectrum;
	}

	public float[] getRawBkgSpectrum() {
		return rawBkgSpectrum;
	}

	public float[] getRawSpectrum() {
		return rawSpectrum;
	}

}
