/*
 * Reports the state of a Windows service by running "sc query <name>" and turning its text output
 * into a numeric code. getStateInfo runs the command and returns its standard output, and
 * getStateCode scans that text for a STATE or FAILED line. The public checks compare one such code
 * against a target, while waitForStop and waitForDelete repeat the query about once a second until
 * the wanted code appears or the retry count runs out. Each query starts a new process, and the
 * only shared state is the static logger.
 */
package com.ralnoro.vfabrictcsvr.execution;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WindowsService {
	
 	private static Logger logger = LogManager.getLogger(WindowsService.class);
	
	/**
	 * Value getStateCode returns when no STATE or FAILED line was parsed, for example when the
	 * output is empty; it is below every code sc can report.
	 */
	private static final int WINDOWS_SERVICE_QUERY_ERROR = -1;
	/**
	 * Codes read from the single digit after "STATE :" in the sc output.
	 */
	private static final int WINDOWS_SERVICE_STOPPED = 1;
	private static final int WINDOWS_SERVICE_START_PENDING = 2;
	private static final int WINDOWS_SERVICE_STOP_PENDING = 3;
	private static final int WINDOWS_SERVICE_RUNNING = 4;
	private static final int WINDOWS_SERVICE_CONTINUE_PENDING = 5;
	private static final int WINDOWS_SERVICE_PAUSE_PENDING = 6;
	private static final int WINDOWS_SERVICE_PAUSED = 7;
	/**
	 * Code read from a "FAILED 1060" line; isExist and waitForDelete treat it as the service not
	 * existing.
	 */
	private static final int WINDOWS_SERVICE_NOT_DEFINED = 1060;
	
	/**
	 * Timeouts in seconds, in the unit that waitForStop and waitForDelete take.
	 */
	protected static final int DEFAULT_SECONDS_WAIT_SERVICE_STOP = 600;
	protected static final int DEFAULT_SECONDS_WAIT_SERVICE_DELETE = 600;
	
	
	public WindowsService () throws RuntimeException {
		
		// The name check ignores case, so the constructor throws and no instance exists when
		// os.name lacks "win".
		if (System.getProperty("os.name").toLowerCase().indexOf("win") < 0 ) {
			// Only Windows systems supported
			throw new RuntimeException("The " + WindowsService.class + " can only be used on a Windows system");
		}
	}

	
	public boolean isExist (String serviceName) {
		
		logger.trace("isExist >>>");
		int stateCode = this.getStateCode(serviceName);
		// Worked cases: no output gives -1 and false, FAILED 1060 gives false, and STATE 4 gives
		// true; any other FAILED code from 0 up also counts as existing.
		boolean result = stateCode != WINDOWS_SERVICE_NOT_DEFINED && stateCode > WINDOWS_SERVICE_QUERY_ERROR;
		logger.trace("isExist <<<");
		return result;
	}
	
	public boolean isStopped(String serviceName) {
		return this.isStateEqual(serviceName, WINDOWS_SERVICE_STOPPED);
	}
	
	public boolean isRunning(String serviceName) {
		return this.isStateEqual(serviceName, WINDOWS_SERVICE_RUNNING);
	}
	
	public boolean isPaused(String serviceName) {
		return this.isStateEqual(serviceName, WINDOWS_SERVICE_PAUSED);
	}
	
	/**
	 * Returns 0 once a query sees STOPPED, and -1 if the service is missing or every try failed;
	 * the timeout is really a count of queries one second apart, and each sc call can add up to
	 * three more seconds.
	 */
	public int waitForStop(String serviceName, int timeOutInSeconds) {
		logger.trace("waitForStop >>>");
		int status = -1;
		int retry = 0;
		
		if ( !this.isExist(serviceName)) {
			logger.warn("Service " + serviceName + " does not exist");
		}
		else {
			// Without this clamp a zero timeout would skip the loop and return -1 at once; now at
			// least one query is made.
			if ( timeOutInSeconds <= 0) {
				timeOutInSeconds = 1; // minimum 1 second
			}
			
			logger.info("Retry time out set to " + timeOutInSeconds + " seconds");
			while (status != 0 && retry < timeOutInSeconds) {
				int stateCode = this.getStateCode(serviceName);
				logger.info("Query " + (retry+1) + " on Windows service " + serviceName + " returned " + stateCode + " " + this.getStateLabel(stateCode));
				if (stateCode == WINDOWS_SERVICE_STOPPED) {
					status = 0;
				}
				else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException exc) {
						logger.error(exc);
					}
				}
				retry++;
			}
		}
		
		logger.trace("waitForStop <<<");
		return status;
	}	
	
	/**
	 * Unlike waitForStop there is no existence check first, because a missing service is the
	 * success case; a query error (-1) just keeps polling.
	 */
	public int waitForDelete(String serviceName, int timeOutInSeconds) {
		logger.trace("waitForDelete >>>");
		int status = -1;
		int retry = 0;
		
		if ( timeOutInSeconds <= 0) {
			timeOutInSeconds = 1; // minimum 1 second
		}
		
		logger.info("Retry time out set to " + timeOutInSeconds + " seconds");
		while (status != 0 && retry < timeOutInSeconds) {
			int stateCode = this.getStateCode(serviceName);
						
			String stateLabel = this.getStateLabel(stateCode);
			logger.info("Query " + (retry+1) + " on Windows service " + serviceName + " returned " + stateCode + " " + stateLabel);
			
			if (stateCode == WINDOWS_SERVICE_NOT_DEFINED) {
				status = 0;
			}
			else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException exc) {
					logger.error(exc);
				}
			}
			retry++;
		}
		logger.trace("waitForDelete <<<");
		return status;
	}
	
	/**
	 * Makes exactly one sc query per call, so each public check is a fresh snapshot.
	 */
	private boolean isStateEqual(String serviceName, int targetCode) {
		logger.trace("isStateEqual >>>");
		boolean result = false;
		int stateCode = this.getStateCode(serviceName);
		if (stateCode == targetCode) {
			result = true;
		}
		logger.trace("isStateEqual <<<");
		return result;
	}
	
	/**
	 * Every line is tested and the last match wins. A "STATE : 4 RUNNING" line gives 4 from the
	 * one-digit group, and a line containing "FAILED 1060" gives 1060.
	 */
	private int getStateCode(String serviceName) {
		logger.trace("getStateCode >>>");
		int stateCode = WINDOWS_SERVICE_QUERY_ERROR;
		
		String stateInfo = this.getStateInfo(serviceName);
		if (stateInfo.isEmpty()) {
			logger.info("Service state info for " + serviceName + " is empty");
		}
		else {
			Scanner scanner = new Scanner(stateInfo);
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				Pattern statePattern = Pattern.compile("^(\\s*STATE\\s*:\\s*)(\\d)(.*)$");
				Matcher stateMatch = statePattern.matcher(line);
				if (stateMatch.find()) {
					stateCode = Integer.valueOf(stateMatch.group(2));
					if (logger.isDebugEnabled()) {
						logger.debug("Service state code = " + stateMatch.group(2));
						logger.debug("Service state text = " + stateMatch.group(3));
					}
				}
				else {
					Pattern failPattern = Pattern.compile("^.*(FAILED\\s+)(\\d+).*$");
					Matcher failMatch = failPattern.matcher(line);
					if (failMatch.find()) {
						stateCode = Integer.valueOf(failMatch.group(2));
						if (logger.isDebugEnabled()) {
							logger.debug("Service state code = " + failMatch.group(2));
							logger.debug("Service state text = " + failMatch.group(1));
						}
					}
				}
			}
			scanner.close();
		}
		
		logger.trace("getStateCode <<<");
		return stateCode;
	}

	/**
	 * Codes with no case, such as -1, come back as their decimal text, so -1 becomes "-1".
	 */
	public String getStateLabel(int stateCode) {
		logger.trace("getStateLabel >>>");
		String label = "";
		
		switch (stateCode) {
		case WINDOWS_SERVICE_STOPPED:
			label = "STOPPED";
			break;
			
		case WINDOWS_SERVICE_START_PENDING:
			label = "START PENDING";
			break;
			
		case WINDOWS_SERVICE_STOP_PENDING:
			label = "STOP PENDING";
			break;
			
		case WINDOWS_SERVICE_RUNNING:
			label = "RUNNING";
			break;
			
		case WINDOWS_SERVICE_CONTINUE_PENDING:
			label = "CONTINUE PENDING";
			break;
			
		case WINDOWS_SERVICE_PAUSE_PENDING:
			label = "PAUSE PENDING";
			break;
			
		case WINDOWS_SERVICE_PAUSED:
			label = "PAUSED";
			break;
			
		case WINDOWS_SERVICE_NOT_DEFINED:
			label = "NOT DEFINED";
			break;
			
		default:
			label = String.valueOf(stateCode);
			break;
		
		}
		logger.trace("getStateLabel <<<");
		return label;
	}
	
	/**
	 * Returns "" when the process could not be started, which getStateCode turns into -1.
	 */
	private String getStateInfo(String serviceName) {
		logger.trace("getStateInfo >>>");
				
		String command = "sc query " + serviceName;
		logger.debug("Command = \"" + command + "\"");
		Process process = null;
		
		try {
			// Pass the service name as a single argument so it cannot add further sc arguments
			process = Runtime.getRuntime().exec(new String[] {"sc", "query", String.valueOf(serviceName)});
			// The result of waitFor is not checked; the read below still waits until sc closes its
			// output.
			process.waitFor(3, TimeUnit.SECONDS); // wait for output, at most 3 seconds
		} catch (Exception exc) {
			logger.error(exc);
			logger.error("Query on service state failed for " + serviceName);
		} // end catch 

		if (process == null) {
			logger.trace("getStateInfo <<<");
			return "";
		}

		// Retrieve command output
		
		BufferedReader outputBuffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder outputValue = new StringBuilder();
		String outputLine = null;
		
		// Lines are joined with the platform line separator so the Scanner in getStateCode splits
		// them the same way.
		do {
			try {
				outputLine = outputBuffer.readLine();
				if (outputLine != null) {
					outputValue.append(outputLine + System.lineSeparator());
				}
			} catch (Exception exc) {
				logger.error(exc);
				logger.error("Unable to retrieve service state from query output for " + serviceName);
			}
			
		} while (outputLine != null);
		// Releases the command's pipes, and ends sc if it is still running
		process.destroy();
		 
		logger.trace("getStateInfo <<<");
		return outputValue.toString();
	}
}
