package com.ralnoro.vfabrictcsvr.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts, waits on and stops a server process by its PID, choosing UNIX or Windows commands from
 * the os.name system property.
 */
public class ServerProcess {
    private static Logger logger = LogManager.getLogger(ServerProcess.class);

    // Operating system types...
    // -- Window is the only non-UNIX OS supported
    // -- Presently coding for Linux and Windows.  Others may work
    protected enum OSType {
        OS_TYPE_UNKNOWN,
        OS_TYPE_WINDOWS,
        OS_TYPE_UNIX
    }

    private String osname = null;
    private OSType ostype = OSType.OS_TYPE_UNKNOWN;
    /**
     * Return codes for the control methods. The terminate methods return the kill or taskkill exit
     * code, where 0 also means success.
     */
    private final int PROCESS_CONTROL_SUCCESS = 0;
    private final int PROCESS_CONTROL_ERROR = -1;

    // Process status
    protected static final int PROCESS_EXISTS = 10;
    protected static final int PROCESS_DOES_NOT_EXIST = 20;

    // Defaults
    protected static final int DEFAULT_SECONDS_WAIT_SERVER_START = 600;
    protected static final int DEFAULT_SECONDS_WAIT_SERVER_STOP = 600;


    /**
     * Throws if os.name matches neither family, so every later method can assume ostype is UNIX or
     * WINDOWS.
     */
    public ServerProcess() throws RuntimeException {
        // Initialize the OS type
        setOSType();

        // OS should be UNIX or Windows
        if (ostype == OSType.OS_TYPE_UNKNOWN) {
            throw new RuntimeException("Operating system type (" + ostype + ") is unknown or unsupported");
        }

        // Log the OS type
        logger.debug("OS name is " + osname + " (" + ostype + ")");
    }

    // ---------------------------------------------------------------------------------------------------------
    // Set the operating system type
    // ---------------------------------------------------------------------------------------------------------
    private void setOSType() {
        logger.trace("setOSType >>>");

        osname = System.getProperty("os.name");
        String osnamelc = osname.toLowerCase();

        // "win" is tested first, so any name containing it is classed as Windows even if it also
        // matches a UNIX substring.
        if (osnamelc.indexOf("win") >= 0) {
            // This is Windows
            ostype = OSType.OS_TYPE_WINDOWS;
        } else if (osnamelc.indexOf("nix") >= 0 || osnamelc.indexOf("nux") >= 0 || osnamelc.indexOf("aix") >= 0 || osnamelc.indexOf("sunos") >= 0) {
            // This is some variant of UNIX
            ostype = OSType.OS_TYPE_UNIX;
        }

        logger.trace("setOSType <<<");
        return;
    }

    protected OSType getOSType() {return ostype;}

    protected String getOSName() {return osname;}

    // ---------------------------------------------------------------------------------------------------------
    // Retrieve the process ID from the PID file
    // ---------------------------------------------------------------------------------------------------------
    protected long getPID(File PIDFile) throws IOException {
        logger.trace("getPID >>>");

        // Default value
        long PID = -1;
        String PIDFileName = PIDFile.getPath();

        if (PIDFile.exists() && PIDFile.isFile()) {
            // PID file exists.  Check if we can read it.
            if (PIDFile.canRead()) {
                FileInputStream inputStream = null;
                BufferedReader reader = null;

                try {
                    inputStream = new FileInputStream(PIDFile);
                    InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(streamReader);
                    String PIDString = reader.readLine();
                    // An empty file or a non-numeric first line makes this throw
                    // NumberFormatException. That is not an IOException, so the catch below does
                    // not wrap it.
                    PID = Long.valueOf(PIDString);

                } catch (IOException exc) {
                    logger.error(exc);
                    throw new IOException("Unable to read process ID file: " + PIDFileName);

                } finally {
                    // Close the reader
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException exc) {
                            logger.error(exc);
                            // A close failure replaces any earlier result, including a
                            // successfully parsed PID.
                            throw new IOException("Failed to close stream reader for file: " + PIDFileName);
                        }
                    }
                }

                // Successfully read the PID
                logger.debug("Returning PID value " + PID);

            } else {
                // Unable to read process ID file
                throw new IOException("Unable to read process ID file: " + PIDFileName);
            }

        } else {
            // PID file does not exist
            throw new IOException("Process ID file does not exist: " + PIDFileName);
        }

        logger.trace("getPID <<<");
        return PID;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Delete the PID file
    // ---------------------------------------------------------------------------------------------------------
    protected int deletePIDFile(File PIDFile) {
        logger.trace("deletePIDFile >>>");

        // Default value
        int status = PROCESS_CONTROL_ERROR;
        String PIDFileName = PIDFile.getPath();

        if (PIDFile.exists() && PIDFile.isFile()) {
            // PID file exists.
            // Try to delete it.
            boolean deleted = false;
            deleted = PIDFile.delete();
            status = deleted ? PROCESS_CONTROL_SUCCESS : PROCESS_CONTROL_ERROR;

        } else {
            // PID file does not exist
            logger.error("Process ID file does not exist: " + PIDFileName);
        }

        logger.trace("deletePIDFile <<<");
        return status;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Terminate the Apache Tomcat server process
    // ---------------------------------------------------------------------------------------------------------
    public int terminateProcess(Long ProcessID) {
        logger.trace("terminateProcess >>>");

        // Default value
        int status = PROCESS_CONTROL_ERROR;

        if (ostype == OSType.OS_TYPE_UNIX) {
            status = terminateUnixProcess(ProcessID);
        }
        else if (ostype == OSType.OS_TYPE_WINDOWS) {
            status = terminateWindowsProcess(ProcessID);
        }

        logger.trace("terminateProcess <<<");
        return status;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Terminate the UNIX process
    // ---------------------------------------------------------------------------------------------------------
    private int terminateUnixProcess(Long ProcessID) {
        logger.trace("terminateUnixProcess >>>");

        // Default return value
        int status = PROCESS_CONTROL_ERROR;

        try {
            logger.debug("Executing command \"kill -15 " + ProcessID + "\"");

            // Kill the process..
            Process process = Runtime.getRuntime().exec("kill -15 " + ProcessID);

            // Look for exit value to see if the kill was successful
            process.waitFor(3, TimeUnit.SECONDS);
            // This is the exit code of the kill command, not of the server. Zero only means the
            // signal was delivered.
            status = process.exitValue();
            logger.debug("Exit value = " + status);

            if (status != 0) {
                logger.debug("Executing command \"kill -9 " + ProcessID + "\"");

                // Kill normal wasn't successful.  Kill -9.
                // kill -9  <pid>
                process = Runtime.getRuntime().exec("kill -9 " + ProcessID);

                // Look for exit value to see if the kill was successful
                process.waitFor(3, TimeUnit.SECONDS);
                status = process.exitValue();
                logger.debug("Exit value = " + status);
            }

        } catch (Exception exc) {
            logger.error(exc);
            logger.error("Unable to terminate process " + ProcessID);
            status = PROCESS_CONTROL_ERROR;
        }

        logger.trace("terminateUnixProcess <<<");
        return status;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Terminate the Windows process
    // ---------------------------------------------------------------------------------------------------------
    private int terminateWindowsProcess(Long ProcessID) {
        logger.trace("terminateWindowsProcess >>>");

        // Default value
        int status = PROCESS_CONTROL_ERROR;
        try {
            // Kill the process...
            //    taskkill /PID <pid>
            Process process = Runtime.getRuntime().exec("taskkill /PID " + ProcessID);

            // Look for exit value to see if the taskkill was successful
            process.waitFor(3, TimeUnit.SECONDS);
            status = process.exitValue();

            if (status != 0) {
                // Kill normal wasn't successful.  Forced kill...
                //    taskkill /F /PID <pid>
                process = Runtime.getRuntime().exec("taskkill /F /PID " + ProcessID);

                // Look for exit value to see if the forced taskkill was successful
                process.waitFor(3, TimeUnit.SECONDS);
                status = process.exitValue();
            }

        } catch (Exception exc) {
            logger.error(exc);
            logger.error("Unable to terminate process " + ProcessID);
            status = PROCESS_CONTROL_ERROR;
        }

        logger.trace("terminateWindowsProcess <<<");
        return status;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Waits for the Apache Tomcat Server process to be fully initialized
    // ---------------------------------------------------------------------------------------------------------
    public int waitForStartup(Long processID, int TimeOutInSeconds) {
        logger.trace("waitForStartup >>>");

        // Initialize the status
        int status = PROCESS_CONTROL_ERROR;

        // Be sure wait time out has a value
        if (TimeOutInSeconds <= 0) {
            TimeOutInSeconds = 1;
        }

        logger.debug("Wait time out set to " + TimeOutInSeconds + " seconds");

        // Wait for the process id to be set and start to run.
        int stateCode = PROCESS_DOES_NOT_EXIST;
        int attempt = 0;  // Wait loop counter
        // A PID of 0 or less skips the existence poll. stateCode then stays
        // PROCESS_DOES_NOT_EXIST, which succeeds only on Windows through the override below.
        if (processID > 0) {
            while (stateCode != PROCESS_EXISTS && TimeOutInSeconds > 0 ) {
                attempt += 1;
                // A PROCESS_CONTROL_ERROR result is not PROCESS_EXISTS, so command failures keep
                // the loop polling until the budget runs out.
                stateCode = getProcessStatus(processID);
                logger.debug("Query " + attempt + " on process " + processID + " returned " +
                                ((stateCode == PROCESS_EXISTS) ? "PROCESS EXISTS" : "PROCESS DOES NOT EXIST"));
                if (stateCode != PROCESS_EXISTS) {
                    // Prints progress only on every 30th attempt, and only while at least 30
                    // seconds remain.
                    if (ExecutionInterface.verbose && TimeOutInSeconds >= 30 && (attempt % 30 == 0)) {
                        System.out.println("Wait timeout remaining is " + TimeOutInSeconds + " seconds ...");
                    }
                    try {
                        // Sleep for a second
                        Thread.sleep(1000);
                    } catch (InterruptedException exc) {
                        // exception handling
                        logger.error(exc);
                    }
                }
                // The budget is decremented even on the pass where the process was found.
                --TimeOutInSeconds;
            }
        }

        // If we're on Windows, process always shows does not exist - so assume it really exists.
        if (stateCode == PROCESS_DOES_NOT_EXIST &&  ostype == OSType.OS_TYPE_WINDOWS) {
            stateCode = PROCESS_EXISTS;
        }

        if (stateCode == PROCESS_EXISTS) {
            boolean isReady = false;
            if (ExecutionInterface.serverConfig.healthValve) {
                // Health valve check is configured..  So, use it to determine server startup state.
                String healthURL = getServerHealthURL();
                if (healthURL != null) {
                    attempt = 0;  // Wait loop counter
                    // Each attempt can take up to about 1s to connect, 1s to read and 1s of sleep,
                    // but only 1 second is deducted. The real wait can therefore exceed the
                    // budget.
                    while (!isReady && TimeOutInSeconds > 0) {
                        attempt += 1;
                        try {
                            isReady = getServerHealth(healthURL);
                            logger.debug("Query " + attempt + " on server health status = " + isReady);
                            if (ExecutionInterface.verbose && TimeOutInSeconds >= 30 && (attempt % 30 == 0)) {
                                System.out.println("Wait timeout remaining is " + TimeOutInSeconds + " seconds ...");
                            }
                            try {
                                // Sleep for a second
                                Thread.sleep(1000);
                            } catch (InterruptedException exc) {
                                // exception handling
                                logger.error(exc);
                            }
                            --TimeOutInSeconds;

                        } catch (RuntimeException exc) {
                            logger.error(exc);
                            break;
                        }
                    }

                    if (isReady) {
                        status = PROCESS_CONTROL_SUCCESS;
                    }

                } else {
                    logger.error("Unable to retrieve a URL for the health check");
                }

            } else {
                logger.debug("No server health check valve configured.  Scanning server log for startup message.");
                File logFile = ExecutionInterface.catalinaOut;
                if (logFile == null) {
                    logger.warn("No server log file name is configured");

                } else {
                    // Wait for the startup message in the server log
                    String startupMessage = scanLogForStartupMessage(logFile, TimeOutInSeconds);
                    // An empty or null message means no boot-then-startup pair was seen before the
                    // remaining budget ran out.
                    if (startupMessage != null && startupMessage.length() > 0) {
                        logger.debug("Server startup message: " + startupMessage);
                        isReady = true;
                        status = PROCESS_CONTROL_SUCCESS;
                    }
                }
            }
        }

        // Return the startup status
        logger.trace("waitForStartup <<<");
        return status;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Waits for the Apache Tomcat Server process to terminate
    // ---------------------------------------------------------------------------------------------------------
    public int waitForTermination(Long ProcessID, int TimeOutInSeconds) {
        logger.trace("waitForTermination >>>");

        // Default status
        int status = PROCESS_CONTROL_ERROR;

        // Be sure wait time out has a value
        if (TimeOutInSeconds <= 0) {
            TimeOutInSeconds = 1;
        }

        logger.debug("Wait time out set to " + TimeOutInSeconds + " seconds");

        // Wait for the process termination
        int attempt = 0;  // Wait loop counter
        while (status != PROCESS_CONTROL_SUCCESS && TimeOutInSeconds > 0) {
            attempt += 1;
            int stateCode = getProcessStatus(ProcessID);
            logger.debug("Query " + attempt + " on process " + ProcessID + " returned " +
                            ((stateCode == PROCESS_EXISTS) ? "PROCESS EXISTS" : "PROCESS DOES NOT EXIST"));
            if (stateCode == PROCESS_DOES_NOT_EXIST) {
                status = PROCESS_CONTROL_SUCCESS;
                break;

            } else {
                if (ExecutionInterface.verbose && TimeOutInSeconds >= 30 && (attempt % 30 == 0)) {
                    System.out.println("Wait timeout remaining is " + TimeOutInSeconds + " seconds ...");
                }
                try {
                    // Sleep for a second
                    Thread.sleep(1000);
                } catch (InterruptedException exc) {
                    // exception handling
                    logger.error(exc);
                }
                --TimeOutInSeconds;
            }
        }

        // Log ending status
        logger.trace("waitForTermination <<<");
        return status;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Retrieves the status of the server process;  return value of PROCESS_EXISTS indicates the process is running
    // ---------------------------------------------------------------------------------------------------------
    protected int getProcessStatus(Long ProcessID) {
        logger.trace("getProcessStatus >>>");

        // Default value
        int status = PROCESS_CONTROL_ERROR;

        // Set the command to retrieve the status...
        //   kill -0 <pid>                                  UNIX
        //   tasklist /NH /FO CSV /FI "PID eq <pid>"        Windows
        String command = null;
        if (ostype == OSType.OS_TYPE_UNIX) {
            // kill -0 sends no signal. Its exit code only shows whether the PID exists and can be
            // signalled.
            command = "kill -0 " + ProcessID;
        }
        else if (ostype == OSType.OS_TYPE_WINDOWS) {
            // /NH removes the header and /FO CSV gives one line per match, so the first output
            // line is enough to decide.
            command = "tasklist /NH /FO CSV /FI \"PID eq " + ProcessID + "\"";
        }

        if (command != null) {
            // Execute the status query command...
            logger.debug("Command = \"" + command + "\"");
            try {
                // Run the status command
                Process process = Runtime.getRuntime().exec(command);

                // Look for exit value to see if the status command was successful
                process.waitFor(3, TimeUnit.SECONDS);
                // On Windows the tasklist exit code is read but then overwritten by the output
                // check below.
                status = process.exitValue();
                if (ostype == OSType.OS_TYPE_UNIX) {
                    // Any non-zero exit from kill -0 is taken as absent, including a failure
                    // caused by lacking permission for an existing PID.
                    status = ((status == PROCESS_CONTROL_SUCCESS) ? PROCESS_EXISTS : PROCESS_DOES_NOT_EXIST);
                }
                else if (ostype == OSType.OS_TYPE_WINDOWS) {
                    // Get the output string, if available
                    BufferedReader outputBuffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String outputValue = outputBuffer.readLine();
                    // A null first line (no output) makes length() throw, and the catch turns that
                    // into PROCESS_CONTROL_ERROR.
                    if (outputValue.length() > 0) {
                        // Requires "No tasks" after position 0. tasklist prints an informational
                        // prefix before that text when no PID matches.
                        status = (outputValue.indexOf("No tasks") > 0) ? PROCESS_DOES_NOT_EXIST : PROCESS_EXISTS;
                    }
                }
                // Releases the command's pipes
                process.destroy();

            } catch (Exception exc) {
                logger.error(exc);
                logger.error("Unable to retrieve process status for " + ProcessID);
                status = PROCESS_CONTROL_ERROR;
            }
        }

        logger.trace("getProcessStatus <<<");
        return status;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Retrieves the Apache Tomcat server health check URL
    // ---------------------------------------------------------------------------------------------------------
    private String getServerHealthURL() {
        logger.trace("getServerHealthURL >>>");

        // default return value
        String healthURL = null;

        // determine the local host name
        String hostName = null;
        ServerConfiguration serverConfig = ExecutionInterface.serverConfig;

        try {
            InetAddress inetadd = InetAddress.getLocalHost();
            hostName = inetadd.getCanonicalHostName();
        } catch (Exception exc) {
            logger.error(exc);
            logger.error("Unable to determine host name for health check URL");
        }

        // See if the host name is available and build the URL string.  Fully qualified hostname should be used.
        if (hostName != null) {
            // protocol depends on SSL to be enabled
            String protocol = serverConfig.sslEnabled ? "https://" : "http://";

            // determine the connector port
            String hostPort = null;
            if (serverConfig.connectorPort != null) {
                hostPort = serverConfig.connectorPort;

            } else {
                logger.error("Unable to determine port number for health check URL");
            }

            // connector port is needed
            if (hostPort != null) {
                healthURL = protocol + hostName + ":" + hostPort + "/health";
            }
        }

        logger.debug("Server health check URL = " + healthURL);

        logger.trace("getServerHealthURL <<<");
        return healthURL;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Retrieves the health of the server via the server's HTTP health check valve
    // ---------------------------------------------------------------------------------------------------------
    protected boolean getServerHealth(String targetURL) throws RuntimeException {
        logger.trace("getServerHealth >>>");

        // default return value
        boolean isHealthy = false;

        // The target URL should not be null or empty
        if (targetURL != null && targetURL.length() > 0) {
            HttpURLConnection connection = null;
            try {
                // Create connection to the health check URL
                URL url = new URL(targetURL);
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                // One-second connect and read limits keep each poll short, so a server that is not
                // listening yet costs little of the caller's budget.
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(1000);

                // Do HTTP GET to the URL of the health check servlet
                connection.connect();

                // Getting the response code will trigger the request
                int responseCode = connection.getResponseCode();
                logger.debug("HTTP response code = " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Read response content from input stream
                    InputStream responseStream = connection.getInputStream();
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream));

                    StringBuilder responseData = new StringBuilder();
                    String line;
                    while ((line = responseReader.readLine()) != null) {
                        responseData.append(System.lineSeparator());
                        responseData.append(line);
                        // Health check up looks like this { "status": "UP" }
                        if (line.matches(".*status.*:.*UP.*")) {
                            logger.debug("Server health status is \"UP\"");
                            isHealthy = true;
                        }
                    }

                    // Close the input reader
                    responseReader.close();

                    // If we added data to the string buffer, log it
                    if (responseData.length() > 0) {
                        logger.debug("HTTP response data:" + responseData.toString());
                    }
                }

            } catch (SocketTimeoutException exc) {
                logger.debug("Wait on server health check status timed out");

            } catch (ConnectException exc) {
                // A refused connection is the normal case while the server is still starting, so
                // it is not logged as an error.
                isHealthy = false;

            } catch (Exception exc) {
                logger.error(exc);
                exc.printStackTrace();
                throw new RuntimeException("An exception occured during the server health check");

            } finally {
                // Close the connection
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } else {
            // No target URL is available
            logger.error("A target URL is required and cannot be null");
        }

        logger.trace("getServerHealth <<<");
        return isHealthy;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Scan the server log for boot and start message
    // ---------------------------------------------------------------------------------------------------------
    private String scanLogForStartupMessage(File logFile, int TimeOutInSeconds) {
        logger.trace("scanLogForStartupMessage >>>");

        // Default return value
        String startupMessage = null;

        // Open up the log file for read
        FileInputStream inputStream = null;
        LineNumberReader reader = null;

        try {
            inputStream = new FileInputStream(logFile);
            InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
            reader = new LineNumberReader(streamReader);

            // Seek to near the end of the file so we don't read any of the contents of the previous
            // run.  The purpose here is to signal ready when startup messages are written to the server
            // log for the *current* run.  Just in case the server was restarted before. :-)
            if (ExecutionInterface.initialLogFileSize > 0) {
                // per the documentation, no guarantee the full specified skip value will be skipped.
                reader.skip(ExecutionInterface.initialLogFileSize);
                logger.debug("Skipped to offset " + ExecutionInterface.initialLogFileSize + " (line " +  reader.getLineNumber() + " in log file " +  logFile.getPath());
            }

            // Now start watching the log file to see if the startup message comes in.  The log file reader
            // is currently set near the end of the file.  This is also where the server logging will append
            // its messages to the log file.
            String logLine = null;
            boolean bootMsgFound = false;
            int bootMsgLine = -1;
            boolean startMsgFound = false;
            int startMsgLine = -1;
            boolean isReady = false;
            int attempt = 0;  // wait loop counter
            // The reader is never reopened. After reaching end of file, the next pass reads
            // whatever the server has appended since.
            while (!isReady && TimeOutInSeconds > 0) {
                attempt += 1;

                // Drains every line currently available before deciding, so both messages written
                // in the same second are caught in one pass.
                do {
                    // Read the line of the log file for evidence of the boot message...
                    // The start line ends with text such as:
                    //    Server startup in [2379] milliseconds
                    logLine = reader.readLine();
                    if (logLine != null) {
                        // regex pattern match for the server boot text on the log line
                        if (logLine.matches("^.*Server version name:\\s*Apache Tomcat.*$")) {
                            bootMsgLine = reader.getLineNumber();
                            logger.debug("Found server boot message in server log at line " + bootMsgLine);
                            bootMsgFound = true;
                            // A new boot line discards any earlier startup line. This way a
                            // startup message from a previous boot cannot satisfy this run.
                            startMsgFound = false;
                            startupMessage = null;
                        }

                        // regex pattern match for the server start text on the log line
                        if (logLine.matches("^.*Server startup in \\[\\d+\\] milliseconds.*$")) {
                            startMsgLine = reader.getLineNumber();
                            logger.debug("Found server startup message in server log at line " + startMsgLine);
                            startMsgFound = true;
                            startupMessage = logLine;
                        }
                    }
                } while (logLine != null);

                // See if both messages were seen
                if (bootMsgFound && startMsgFound) {
                    isReady = true;
                }

                // Check ready
                logger.debug("Query " + attempt + " on server health status = " + isReady);

                if (!isReady) {
                    // Not ready
                    --TimeOutInSeconds;
                    if (ExecutionInterface.verbose && TimeOutInSeconds >= 30 && (attempt % 30 == 0)) {
                        System.out.println("Wait timeout remaining is " + TimeOutInSeconds + " seconds ...");
                    }
                    try {
                        // Sleep for a second
                        Thread.sleep(1000);

                    } catch (InterruptedException exc) {
                        logger.debug("Sleep was interrupted.  Continuing ...");
                    }
                }
            }

        } catch (Exception exc) {
            // error reading log file
            logger.error(exc);
            logger.error("Exception reading server log file " + logFile.getPath());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                } else if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException exc) {
            }
        }

        // Log return value and return to caller.
        logger.trace("scanLogForStartupMessage <<<");
        return startupMessage;
    }
}
