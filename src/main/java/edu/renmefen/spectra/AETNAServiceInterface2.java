/*
 * Client for a separate spectrum-analysis service, reached over one TCP socket using a line-based
 * text protocol. Each public operation sends set-commands that each expect one OK line, then a
 * get, calibrate or identify command whose reply lines are read back and parsed. Every method is
 * synchronized because all requests and replies share one reader and writer, and a reply must be
 * fully read before the next command goes out. checkConnection reopens the socket from the stored
 * host and port before each exchange. Bin boundaries, their midpoints and isotope lists are cached
 * per classifier name for the life of the object.
 */
package edu.renmefen.spectra;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import edu.renmefen.spectra.AETNAResult.IsotopeConcentraion;

public class AETNAServiceInterface2 implements IAETNAServiceInterface {

	/**
	 * Read once at class load from the message bundle; a non-numeric entry makes class
	 * initialization fail.
	 */
	private static final int AETNA_PORT = Integer.valueOf(Messages.getString("AETNATCPTextServer.PortNumber"));

	private Socket socket;

	private BufferedReader input;

	private PrintWriter output;

	/**
	 * Port for connect(), which always targets the local host.
	 */
	private int serverPort;

	private static final String SERVICE_DIRECTORY = "C:\\Program Files\\ExampleOrg\\AETNAService\\";
	private static final String SERVICE_INSTALL_BAT = "C:\\Program Files\\ExampleOrg\\AETNAService\\ensure AETNAService.bat";

	/**
	 * Kept so reconnect can open a fresh socket to the same endpoint. Only the address-and-port
	 * paths set host and port; the Socket constructor leaves them null and 0.
	 */
	private InetAddress host;

	private int port;

	/**
	 * Per-classifier caches filled on the first request. A later call with the same classifier
	 * name returns the stored value without contacting the service.
	 */
	private Map<String,List<String>> isotopeLists = new HashMap<String,List<String>>();

	private Map<String,float[]> energyBinBoundariesArrays = new HashMap<String,float[]>();

	private Map<String,float[]> energyBinLabelArrays = new HashMap<String,float[]>();


	public AETNAServiceInterface2() throws IOException {
		this(AETNA_PORT);
	}

	public AETNAServiceInterface2(int port) throws IOException {
		this.serverPort = port;
		connect();
	}

	/**
	 * Wraps an already open socket without recording its host or port.
	 */
	public AETNAServiceInterface2(Socket s) throws IOException {
		connectTo(s);
	}

	public AETNAServiceInterface2(InetAddress ip, int port) throws IOException {
		connectTo(ip,port);
	}

	private void connect() throws IOException {
		connectTo(InetAddress.getLocalHost(),serverPort);
	}

	private void connectTo(InetAddress ip, int port) throws IOException {
		this.host = ip;
		this.port = port;
		reconnect();
	}

	/**
	 * The new socket is opened before connectTo closes the old one, so a failed connect leaves the
	 * current socket in place.
	 */
	private void reconnect() throws IOException {
		connectTo(new Socket(host, port));
	}

	/**
	 * Closes any previous socket first, then builds a reader and an auto-flushing writer, so each
	 * println reaches the service at once.
	 */
	private void connectTo(Socket s) throws IOException {
		close();

		this.socket = s;


		// obtain the input stream
		this.input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		// open the output stream
		this.output = new PrintWriter(socket.getOutputStream(), true);
	}


	/**
	 * Nulling the field in finally means later calls see no socket even if close throws.
	 */
	public synchronized void close() throws IOException {
		try{
			if(socket!=null)
				socket.close();
		}
		finally{
			socket = null;
		}
	}


	/**
	 * Sends the classifier, isotope list, spectra, start gain and energy calibration, each as its
	 * own command confirmed by one OK line. All steps are sent even after one fails. CALIBRATE is
	 * sent, and its one-line reply parsed as the new gain, only when every step succeeded. A
	 * failed step, a parse error or an IO error returns startGain, and an IO error also triggers
	 * reconnect.
	 */
	public synchronized double autoGain(String classifier,
			Collection<String> isotopeIDs, float[] foreground,
			float[] background, double a0, double a1, double a2, double a3,
			double low, double startGain) {


		try{

			String fg = toString("",foreground, "",AETNACommands.OUTGOING_DELIMETER);
			String bg = toString("",background,"",AETNACommands.OUTGOING_DELIMETER);

			Collection<String> isotopes = new LinkedList<String>();
			for (String isotopeID : isotopeIDs) {
				// Only the part before the first hyphen is sent, so "ABC-1" becomes "ABC"; an ID
				// with no hyphen is sent whole.
				isotopes.add(isotopeID.split("-")[0]);
			}
			// Isotope names are joined with semicolons, whereas arrays use commas.
			String isotopeList = toString("", isotopes,"",";");

			// Energy calibration goes out as five comma-joined numbers in the order a0, a1, a2,
			// a3, low. For example, 0,3,0,0,20 becomes "0.0,3.0,0.0,0.0,20.0".
			double[] eCal = new double[]{a0,a1,a2,a3,low};

			boolean classOk=sendCommands(new String[]{AETNACommands.SET_CLASSIFIER,classifier});
			boolean isotopesOk=sendCommands(new String[]{AETNACommands.SET_CALIBRATION_ISOTOPE_LIST,isotopeList});

			boolean fgOk=sendCommands(new String[]{AETNACommands.SET_FOREGROUND,fg});
			boolean bgOk=sendCommands(new String[]{AETNACommands.SET_BACKGROUND,bg});
			boolean calOk=sendCommands(new String[]{AETNACommands.SET_CALIBRATION,fg});
			boolean gainOk=sendCommands(new String[]{AETNACommands.SET_GAIN,String.valueOf(startGain)});

			boolean eCalOk=sendCommands(new String[]{AETNACommands.SET_ENERGY_CALIBRATION,toString("", eCal,"",AETNACommands.OUTGOING_DELIMETER)});

			if(fgOk && bgOk  && eCalOk && classOk && isotopesOk && calOk && gainOk){
				String newGain = sendAndReceive(
						new String[] { AETNACommands.CALIBRATE });

				return Double.valueOf(newGain);

			}else{
				return startGain;
			}
		}catch(IOException e){
			try {
				reconnect();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return startGain;
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
			return startGain;
		}
	}

	/**
	 * Sets no classifier, background, gain or energy calibration, and sends the isotope IDs whole,
	 * without stripping hyphen suffixes. Unlike the long form, failure is reported as GAIN_ERROR
	 * instead of a start gain.
	 */
	public synchronized double autoGain(Collection<String> isotopeIDs,
			float[] foreground) {

		try {
			String fg = toString("",foreground, "",AETNACommands.OUTGOING_DELIMETER);

			String isotopeList = toString("",isotopeIDs,"",";");

			boolean isotopesOk=sendCommands(new String[]{AETNACommands.SET_CALIBRATION_ISOTOPE_LIST,isotopeList});

			boolean bgOk = sendCommands(new String[]{AETNACommands.SET_CALIBRATION, fg });
			boolean fgOk = sendCommands(new String[]{AETNACommands.SET_FOREGROUND, fg});

			if(!bgOk || !fgOk || !isotopesOk){
				return GAIN_ERROR;
			}

			String newGain = sendAndReceive(
					new String[] { AETNACommands.CALIBRATE });

			return Double.valueOf(newGain);
		} catch (IOException e) {
			try {
				reconnect();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return GAIN_ERROR;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return GAIN_ERROR;
		}

	}

	/**
	 * Sends only the background and then BKG_CALIBRATE. An IO error here returns GAIN_ERROR
	 * without calling reconnect.
	 */
	public synchronized double autoGainBackground(float[] background) {

		try {
			String bg = toString("",background,"",AETNACommands.OUTGOING_DELIMETER);

			boolean bkOk=sendCommands(new String[]{AETNACommands.SET_BACKGROUND,bg});

			if(!bkOk){
				return GAIN_ERROR;
			}

			String newGain = sendAndReceive(
					new String[] { AETNACommands.BKG_CALIBRATE });

			return Double.valueOf(newGain);
		} catch (IOException e) {
			e.printStackTrace();

			return GAIN_ERROR;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return GAIN_ERROR;
		}

	}

	/**
	 * All three commands are sent even if an earlier one fails. The method returns true only when
	 * all three answered OK.
	 */
	public synchronized boolean setClassifierParameters(String classifier,
			double a0, double a1, double a2, double a3, double eLow,
			double gain) {

		double[] eCal = new double[]{a0,a1,a2,a3,eLow};
		try {

			boolean classOk=sendCommands(new String[]{AETNACommands.SET_CLASSIFIER,classifier});
			boolean eCalOk=sendCommands(new String[]{AETNACommands.SET_ENERGY_CALIBRATION,toString("", eCal,"",AETNACommands.OUTGOING_DELIMETER)});
			boolean gainOk=sendCommands(new String[]{AETNACommands.SET_GAIN,Double.toString(gain)});

			if(  !classOk || !eCalOk || !gainOk) {
				return false;
			}
			return true;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Writes all the commands, then reads exactly one reply line. A null line at end of stream
	 * yields false rather than an exception.
	 */
	private synchronized boolean sendCommands(String... cmds) throws IOException {
		checkConnection();

		for(String cmd:cmds){
			output.println(cmd);
		}

		String readLine=input.readLine();

		return AETNACommands.OK.equals(readLine);
	}

	/**
	 * Runs before every exchange. A socket that is closed, half shut or never connected is
	 * replaced through reconnect, which also discards any unread lines with the old reader.
	 */
	private synchronized void checkConnection() throws IOException {
		if(socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown() || !socket.isConnected()){
			reconnect();
		}
	}

	/**
	 * Single-line form of the exchange below; returns the first reply line.
	 */
	private synchronized String sendAndReceive(String... cmds) throws IOException{
		return sendAndReceive(1,cmds).get(0);
	}

	/**
	 * The caller must ask for exactly as many lines as the command produces. Extra lines left
	 * unread would be taken as the reply to the next command. The end of the stream throws
	 * EOFException.
	 */
	private synchronized List<String> sendAndReceive(int receiveLines, String... cmds) throws IOException{
		checkConnection();

		for(String cmd:cmds){
			output.println(cmd);
		}

		List<String> received = new LinkedList<String>();
		for(int i=0;i<receiveLines;i++){
			String readLine=input.readLine();
			if(readLine==null) throw new EOFException();
			received.add(readLine);
		}

		return received;
	}


	public synchronized AETNAResult classify(String classifier,float[] spectrum) throws IOException {
		return classify(classifier, spectrum, null);
	}

	/**
	 * Sends no arguments, so the answer reflects whatever state earlier commands left in the
	 * service. An IO failure yields the string "Error".
	 */
	public synchronized String getMostLikelyIsotope() {
		try {
			return sendAndReceive(
					new String[]{AETNACommands.GET_MOST_LIKELY_ISOTOPE});
		} catch (IOException e) {
			e.printStackTrace();
			return "Error";
		}
	}
	
	/**
	 * -1 marks a failure to get or parse the level. Surrounding whitespace is trimmed first, so "
	 * 2 " gives 2.
	 */
	public synchronized int getThreatLevel() {
		int val = -1;
		try {
			String ret=sendAndReceive(new String[]{AETNACommands.GET_THREAT_LEVEL});
			val=Integer.parseInt(ret.trim());			
		} catch (IOException e) {
			e.printStackTrace();					
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}
		return val;
	}
	
	public synchronized String getThreatLevelName() {
		try {
			return sendAndReceive(new String[]{AETNACommands.GET_THREAT_LEVEL_NAME});
		} catch (IOException e) {
			e.printStackTrace();		
			return "Error";
		}
	}

	/**
	 * Sends the classifier, the foreground, the background (the NULL placeholder if absent) and a
	 * rebin setting of false. Only if all four answered OK does it send IDENTIFY_NNLS and read two
	 * lines, then fetch the most likely isotope in a separate exchange. It returns null when any
	 * setup step failed, and IO errors propagate to the caller.
	 */
	public synchronized AETNAResult classify(String classifier,float[] spectrum,float[] background) throws IOException {

			String fg = toString("",spectrum,"",AETNACommands.OUTGOING_DELIMETER);
			String bg = toString("",background,"",AETNACommands.OUTGOING_DELIMETER);

			boolean classOk=sendCommands(new String[]{AETNACommands.SET_CLASSIFIER,classifier});
			boolean fgOk=sendCommands(new String[]{AETNACommands.SET_FOREGROUND,fg});
			boolean bgOk=sendCommands(new String[]{AETNACommands.SET_BACKGROUND,bg});
			 
			boolean rebinOk=sendCommands(new String[]{AETNACommands.SET_REBIN,Boolean.FALSE.toString()});

			if(classOk && fgOk && bgOk && rebinOk){
				List<String> received = sendAndReceive(2,new String[] {AETNACommands.IDENTIFY_NNLS });
	
				String strConcentrations = received.get(0);
	
				String estimate = received.get(1);
				
				
				AETNAResult r = new AETNAResult(classifier);
	
				r.setClassifiedSpectrum(spectrum);
	
				String mostLikely = sendAndReceive(new String[]{AETNACommands.GET_MOST_LIKELY_ISOTOPE});
	
				r.setMostLikelyIsotope(mostLikely);
	
				r.estimated_spectrum = getFloatArray(estimate);

				double sum = 0;
				for (int i = 0; i < r.estimated_spectrum.length; i++) {
					sum += r.estimated_spectrum[i];
				}
	
				r.isotopes = new LinkedList<IsotopeConcentraion>();
				// Strips the first "-{...}" block, matched greedily up to the last closing brace,
				// before splitting. For example, "-{x}A=0.5,B=0.1" leaves "A=0.5,B=0.1".
				String concentrationList = strConcentrations.replaceFirst("-\\{.*\\}", "");
	
				String[] concentrations = concentrationList
						.split(AETNACommands.INCOMING_DELIMETER);
				// Fields without exactly one '=' are skipped. A value that is not a number throws
				// NumberFormatException out of classify.
				for (String field : concentrations) {
					if (field != null) {
						String[] split = field.split("=");
						if (split.length == 2)
							r.isotopes.add(new IsotopeConcentraion(split[0],
									Float.valueOf(split[1])));
	
					}
				}
	
				// Orders by falling concentration so the first entry is the largest. Ties keep
				// their parsed order because Collections.sort is stable.
				Collections.sort(r.isotopes, new Comparator<IsotopeConcentraion>() {
					public int compare(IsotopeConcentraion o1,
							IsotopeConcentraion o2) {
	
						if (o1.concentration > o2.concentration)
							return -1;
						if (o1.concentration < o2.concentration)
							return 1;
						return 0;
					}
				});
	
				return r;
			}else{
				return null;
			}
	}

	/**
	 * Sets the classifier without checking its reply, then sends the count and the comma-joined
	 * isotope IDs. Reply lines are read one by one until a line equals OK; each holds an isotope
	 * ID followed by its template values.
	 */
	public synchronized Map<String, float[]> getIsotopeTemplates(String classifier,
			Collection<String> isotopeIDs, int counts) throws IOException {

		Map<String, float[]> templates = new HashMap<String, float[]>();

		String isotopes=toString("",isotopeIDs,"",AETNACommands.OUTGOING_DELIMETER);


		sendCommands(new String[]{AETNACommands.SET_CLASSIFIER,classifier});

		String line;
		line=sendAndReceive(new String[]{AETNACommands.GET_ISOTOPE_TEMPLATES,String.valueOf(counts),isotopes});

		while (true) {
			if (line.equals(AETNACommands.OK)) {
				break;
			}

			// For example, "A,1,2,3" maps A to {1.0,2.0,3.0}. A later line with the same ID
			// replaces the earlier template.
			String[] values = line.split(AETNACommands.INCOMING_DELIMETER);

			// process parts of value
			// first element should be the isotope id
			String isotope=values[0];
			float[] template = new float[values.length-1];

			for (int i = 0; i < template.length; i++) {
				template[i]=Float.valueOf(values[i+1]);
			}

			//now template has the spectra for this isotope

			templates.put(isotope,template);

			line=input.readLine();
		}
		return templates;
	}

	/**
	 * Returns the cached array if present. Otherwise it sets the classifier, throwing IOException
	 * if that is refused, and expects a data line followed by OK. A second line other than OK
	 * leaves result null; that null is stored, and since the cache check tests for null, later
	 * calls ask the service again.
	 */
	public synchronized float[] getEnergyBinBoundaries(String classifier) throws IOException {
		float[] result = energyBinBoundariesArrays.get(classifier);
		if(result != null) return result;

		boolean classifierOk = sendCommands(new String[]{AETNACommands.SET_CLASSIFIER,classifier});
		if(!classifierOk){
			throw new IOException();
		}

		List<String> received = sendAndReceive(2,new String[]{AETNACommands.GET_ENERGY_BIN_BOUNDARIES});
		if (received.size() == 2 && AETNACommands.OK.equals(received.get(1))) {
			String response = received.get(0);
			String[] strFloats = response
					.split(AETNACommands.INCOMING_DELIMETER);
			result = new float[strFloats.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = Float.parseFloat(strFloats[i]);
			}
		}
		energyBinBoundariesArrays.put(classifier,result);
		energyBinLabelArrays.put(classifier,result==null?null:getEneryBinLabels(result));

		return result;
	}





	/**
	 * Returns null when the boundary reply was not accepted, because the label entry is then
	 * stored as null.
	 */
	public synchronized float[] getEnergyBinLabels(String classifier) throws IOException {
		float[] binLabels = energyBinLabelArrays.get(classifier);
		if(binLabels!=null) return binLabels;

		// fills the label cache as a side effect
		getEnergyBinBoundaries(classifier);

		return energyBinLabelArrays.get(classifier);
	}

	/**
	 * Each label is the midpoint of two adjacent boundaries, so n boundaries give n-1 labels. For
	 * example, boundaries {0,10,30} give labels {5,20}, and a single boundary gives none.
	 */
	private synchronized float[] getEneryBinLabels(float[] binBoundaries) {
		float[] binLabels = new float[binBoundaries.length - 1];

		for(int i =0; i<binLabels.length;i++){
			binLabels[i] = (binBoundaries[i] +  binBoundaries[i+1])/2f;
		}
		return binLabels;
	}

	/**
	 * Follows the same cache-then-fetch pattern as the bin boundaries. The list comes from
	 * Arrays.asList, so it is fixed-size, and the same instance is returned to every caller asking
	 * for that classifier.
	 */
	public synchronized List<String> getIsotopeTemplateList(String classifier) throws IOException {

		List<String> result = isotopeLists.get(classifier);
		if(result!=null) return result;

		boolean classifierOk = sendCommands(new String[]{AETNACommands.SET_CLASSIFIER,classifier});
		if(!classifierOk){
			throw new IOException();
		}

		List<String> responses = sendAndReceive(2,new String[]{AETNACommands.GET_ISOTOPE_TEMPLATE_LIST});
		if (responses.size() == 2 && responses.get(1).equals(AETNACommands.OK)) {
			String response = responses.get(0);
			String[] isotopeNames = response
					.split(AETNACommands.INCOMING_DELIMETER);
			result = Arrays.asList(isotopeNames);
		}
		isotopeLists.put(classifier,result);

		return result;
	}

	/**
	 * Passes the destination to the service and returns its one-line answer. On IO failure it
	 * returns the exception message, which may be null.
	 */
	public synchronized String saveForReachback(String dest) {
		try {
			return sendAndReceive(new String[]{AETNACommands.SAVE_RECORDS_FOR_REACHBACK,dest});
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * Runs the install script with the service directory as its working directory and stderr
	 * merged into stdout. It waits for the script to exit, then prints the elapsed milliseconds.
	 */
	private synchronized void startAETNAService() throws IOException {
		long start = System.currentTimeMillis();
		ProcessBuilder b = new ProcessBuilder(SERVICE_INSTALL_BAT);
		b.directory(new File(SERVICE_DIRECTORY));
		b.redirectErrorStream(true);
		Process installProcess = b.start();
		try {
			installProcess.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println(System.currentTimeMillis()-start);

	}

	/**
	 * Puts the delimiter only between values and wraps the result in before and after. For
	 * example, ("[", {a,b}, "]", ";") gives "[a;b]", and an empty collection gives just
	 * before+after.
	 */
	public static String toString(String before, Collection<String> values , String after, String delimiter){
		StringBuffer fieldList = new StringBuffer();
		fieldList.append(before);
		boolean first=true;
		for(String field: values){
			if(!first){
				fieldList.append(delimiter);
			}
			first = false;

			fieldList.append(field);
		}
		fieldList.append(after);
		return fieldList.toString();
	}

	/**
	 * A null array becomes the NULL placeholder with no before or after. Values use
	 * Float.toString, so {1,2.5} gives "1.0,2.5".
	 */
	public static String toString(String before, float[] array, String after, String delimiter){
		if(array==null) return AETNACommands.NULL;
		StringBuffer fieldList = new StringBuffer();
		fieldList.append(before);
		boolean first=true;
		for(float field: array){
			if(!first){
				fieldList.append(delimiter);
			}
			first = false;

			fieldList.append(field);
		}
		fieldList.append(after);
		return fieldList.toString();
	}

	/**
	 * Same as the float form but without a null check, so a null array throws
	 * NullPointerException.
	 */
	public static String toString(String before, double[] array, String after, String delimiter){
		StringBuffer fieldList = new StringBuffer();
		fieldList.append(before);
		boolean first=true;
		for(double field: array){
			if(!first){
				fieldList.append(delimiter);
			}
			first = false;

			fieldList.append(field);
		}
		fieldList.append(after);
		return fieldList.toString();
	}

	/**
	 * Inverse of the array toString: splits on the incoming pattern and parses each field. Null
	 * input gives null. An empty string throws NumberFormatException, since it splits into one
	 * empty field.
	 */
	public static float[] getFloatArray(String strArray){
		if(strArray == null ){
			return null;
		}
		String[] split = strArray.split(AETNACommands.INCOMING_DELIMETER);
		float[] array=new float[split.length];

		for(int i=0; i<array.length; i++){
			array[i]=Float.valueOf(split[i]);
		}

		return array;
	}

}
