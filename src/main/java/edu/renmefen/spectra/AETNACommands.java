/*
 * Defines the line-based text protocol used to talk to the spectrum-analysis service: the command
 * words, the reply that means success, the placeholder sent for a missing array, and the
 * delimiters for joining outgoing lists and splitting incoming ones. AETNAServiceInterface2 writes
 * a set-command followed by its argument line and reads one reply line, which must equal OK for
 * the step to count. Get-, calibrate- and identify-commands instead answer with data lines.
 */
package edu.renmefen.spectra;

public class AETNACommands {

	/**
	 * Regex for splitting replies: a comma, semicolon or tab with any spaces around it counts as
	 * one separator, so "a , b;c" splits into three fields.
	 */
	public static final String INCOMING_DELIMETER = "\\s*,\\s*|\\s*;\\s*|\\s*\t\\s*";
	/**
	 * Outgoing arrays are joined with a bare comma, which the incoming pattern also accepts.
	 */
	public static final String OUTGOING_DELIMETER = ",";
	public static final String OK = "ok";
	/**
	 * Sent in place of an array argument when the array is null, as the float-array toString does
	 * for a missing background.
	 */
	public static final String NULL = "-1";

	/**
	 * classify sends IDENTIFY_NNLS with no argument and reads two lines: the concentration list,
	 * then the estimated spectrum.
	 */
	public static final String IDENTIFY_IQRF = "-identifyIQRF";
	public static final String IDENTIFY_NNLS = "-identifyNNLS";
	public static final String CALIBRATE = "-calibrate";
	public static final String BKG_CALIBRATE = "-bkgCalibrate";
	/**
	 * Each set-command is followed by one argument line, and the service answers with a single
	 * line that is compared against OK.
	 */
	public static final String SET_FOREGROUND = "-setForeground";
	public static final String SET_BACKGROUND = "-setBackground";
	public static final String SET_CALIBRATION = "-setCalibration";
	public static final String SET_CALIBRATION_ISOTOPE_LIST = "-setCalibrationIsotopeList";
	public static final String SET_GAIN = "-setGain";
	public static final String SET_CAL_MIN_GAIN = "-setMinGainCal";
	public static final String SET_CAL_MAX_GAIN = "-setMaxGainCal";
	public static final String SET_CAL_INC = "-setGainIncCal";
	public static final String SET_BKG_CAL_MIN_GAIN = "-setMinGainBkgCal";
	public static final String SET_BKG_CAL_MAX_GAIN = "-setMaxGainBkgCal";
	public static final String SET_BKG_CAL_INC = "-setGainIncBkgCal";
	public static final String SET_CLASSIFIER = "-setClassifier";
	public static final String SET_ENERGY_CALIBRATION = "-setEnergyCalibraion";
	public static final String SET_REBIN = "-rebin";

	/**
	 * Get-commands answer with data lines. For the template list and the bin boundaries, a
	 * trailing OK line follows the data, so the caller reads two lines.
	 */
	public static final String GET_FOREGROUND = "-getForeground";
	public static final String GET_BACKGROUND = "-getBackground";
	public static final String GET_CALIBRATION = "-getCalibration";
	public static final String GET_CALIBRATION_ISOTOPE_LIST = "-getCalibrationIsotopeList";
	public static final String GET_GAIN = "-getGain";
	public static final String GET_CAL_MIN_GAIN = "-getMinGainCal";
	public static final String GET_CAL_MAX_GAIN = "-getMaxGainCal";
	public static final String GET_CAL_INC = "-getGainIncCal";
	public static final String GET_BKG_CAL_MIN_GAIN = "-getMinGainBkgCal";
	public static final String GET_BKG_CAL_MAX_GAIN = "-getMaxGainBkgCal";
	public static final String GET_BKG_CAL_INC = "-getGainIncBkgCal";
	public static final String GET_CLASSIFIER = "-getClassifier";
	public static final String GET_ENERGY_CALIBRATION = "-getEnergyCalibration";
	public static final String GET_ISOTOPE_TEMPLATES = "-getIsotopeTemplates";
	public static final String GET_ISOTOPE_TEMPLATE_LIST = "-getIsotopeTemplateList";
	public static final String GET_ENERGY_BIN_BOUNDARIES = "-getEnergyBinBoundaries";
	public static final String GET_SOLUTION_SPECTRUM = "-getSolutionSpectrum";
	public static final String GET_MOST_LIKELY_ISOTOPE = "-getMostLikelyIsotope";
	public static final String GET_ALL_IDENTIFIED_ISOTOPES = "-getAllIdentifiedIsotopes";
	public static final String GET_THREAT_LEVEL="-getThreatLevel";
	public static final String GET_THREAT_LEVEL_NAME="-getThreatLevelName";
	public static final String SAVE_RECORDS_FOR_REACHBACK = "-saveRecordsForReachback";
	public static final String GET_CLUSTERED_ESTIMATES = "-getClusteredEstimates";

	public static final int NNLS = 0;
	public static final int IQRF = 1;

}
