package com.ralnoro.vfabrictcsvr.execution;

import java.io.File;
import java.io.IOException;

import org.apache.catalina.startup.Bootstrap;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Command line tool that manages operations on a server process or a
 * Windows service: waiting for a process to start or stop, and waiting
 * for a Windows service to stop or be deleted.
 */
public class ExecutionInterface
{
	// ----- Private -----

	/**
	 * The Log4j logger.
	 */
	private static Logger logger = LogManager.getLogger(ExecutionInterface.class);

	/**
	 * List of command line options.
	 */
	private static Options options = new Options();

	/**
	 * Execution was successful exit code.
	 */
	private static final int SUCCESS = 0;

	/**
	 * Execution error exit code.
	 */
	private static final int ERROR   = -1;

	/**
	 * The -D property that specifies an execution properties file.
	 */
	private static final String PROPERTY_FILE_OPTION_NAME =
			"sas.vfabrictcsvr.execution.properties.file";
	
	/**
	 * The -D property that specifies a Log4J log level.
	 */
	private static final String PROPERTY_SERVER_LOG_LEVEL =
			"sas.vfabrictcsvr.execution.log.level";
	
	/**
	 * The -D property that specifies the initial log file size.
	 */
	private static final String PROPERTY_SERVER_LOG_SIZE =
			"sas.vfabrictcsvr.execution.log.size";

	/**
	 * The supported timeout types.
	 */
	private enum TimeoutType
	{
		/**
		 * Each constant selects which execution property supplies the default wait time in
		 * getTimeout.
		 */
		PROCESS_START,
		PROCESS_STOP,
		SERVICE_STOP,
		SERVICE_DELETE;
	}

	// ----- Protected -----
	
	// ----- Global Variables -----

	/**
	 * The execution properties.
	 */
	protected static ExecutionProperties pexec = null;
	
	/**
	 * The server configuration properties.
	 */
	protected static ServerConfiguration serverConfig = null;

	/**
	 * Whether run-time status messages are written to STDOUT.
	 */
	protected static boolean verbose = false;

	// ----- Public -----

	/**
	 * The "-D" property for the catalina.home folder.
	 */
	public static final String PROPERTY_CATALINA_HOME = "catalina.home";

	/**
	 * The "-D" property for the catalina.base folder.
	 */
	public static final String PROPERTY_CATALINA_BASE = "catalina.base";
	
	/**
	 * The "-D" property for the catalina.pid file.
	 */
	public static final String PROPERTY_CATALINA_PID = "catalina.pid";

	/**
	 * The "-D" property for the catalina.out log file.
	 */
	public static final String PROPERTY_CATALINA_OUT = "catalina.out";


	// -------------------------------------------------------------------------
	// ---                        Private Constants                          ---
	// -------------------------------------------------------------------------

	private static final String LOG_FILE_DIRECTORY = "logs";
	private static final String LOG_FILE_NAME = "vfabric.execution";
	private static final String LOG_FILE_EXTENSION = ".log";
	private static final String LOG_FILE_MAX_SIZE = "10 MB";
	private static final String LOG_FILE_MAX_COUNT = "10";
	private static final String DEFAULT_LOG_FILE_NAME = "server.log";
	/**
	 * -1 means no initial size was given. It changes only when the log size property is all
	 * digits.
	 */
	protected static long initialLogFileSize = -1;

	// -------------------------------------------------------------------------------------------
	// ---                                   Global Variables                                  ---
	// -------------------------------------------------------------------------------------------
	
	/**
	 * The "-D" property for the catalina.home folder.
	 */
	protected static File catalinaHome = null;
	
	/**
	 * The "-D" property for the catalina.base folder.
	 */
	protected static File catalinaBase = null;
	
	/**
	 * The "-D" property for the catalina.pid file.
	 */
	protected static File catalinaPID = null;
	
	/**
	 * The "-D" property for the catalina.out log file.
	 */
	protected static File catalinaOut = null;

	
	// -------------------------------------------------------------------------
	// ---                            Main Routines                            ---
	// -------------------------------------------------------------------------
	
	/**
	 * ExecutionInterface entry point; perform the command line processing and
	 * dispatch execution to the individual action to be performed.
	 * 
	 * @param args  -  The list of command line arguments.
	 */
	public static void main(String[] args)
	{
		// Some general locals
		int status = SUCCESS;
		// This stays null if parsing fails. Every later use is guarded by status == SUCCESS.
		CommandLine cmdLine = null;

		// Configure the logger
		configureLogging();

		// Starting marker
		logger.trace("main >>>");

		// Extract the file handles of the folders required for Tomcat operation
		status = getEnvironment();
		// The file appender is built under catalinaBase, so it is added only after getEnvironment
		// has resolved that folder. Until then, logging goes only to the existing configuration.
		if (status == SUCCESS)
		{
			// Add the log file appender
			configureLogFileAppender();

			// Starting marker
			logger.trace("--- Starting ExecutionInterface ---");

			// Parse the command line
			try
			{
				cmdLine = parseCommandLine(args);
			}
			catch (ParseException exc)
			{
				status = ERROR;
				logger.fatal(exc.getMessage());
			}
		}

		// Validate the command line options
		if (status == SUCCESS)
		{
			try
			{
				// Validation must run before any action, because the actions call Integer.parseInt
				// on -t and -pid and rely on those checks.
				validateCommandArgs(cmdLine);
			}
			catch (IllegalArgumentException exc)
			{
				status = ERROR;
				logger.fatal(exc.getMessage());
				logger.fatal("Command line argument validation failed");
			}
		}

		// Execute the requested action
		if (status == SUCCESS)
		{
			// Help output skips loading properties and server configuration, so it works without a
			// usable server folder.
			if (cmdLine.hasOption("h"))
			{
				// Build the syntax help text.  Make sure to wrap any lines that may exceed the global maximum width.
				String header = String.format("%nManage operations on SAS process or service.%n%n");
				String footer = String.format("%nCopyright (c) 2022 - 2023 by Example Software Inc., Anytown");

				// Print the help text
				HelpFormatter formatter = new HelpFormatter();
				formatter.setLeftPadding(3);
				formatter.setWidth(85);
				// A null comparator turns off sorting, so options are listed in the order they
				// were added in parseCommandLine.
				formatter.setOptionComparator(null);
				formatter.printHelp("ExecutionInterface", header, options, footer, true);
			}
			else
			{
				// Retrieve the execution properties file name
				String propertyFileName = getPropertyFileName();

				// Load the execution properties
				if (propertyFileName != null)
				{
					// This runs only when the properties-file system property is set. Otherwise
					// pexec stays null and getTimeout falls back to 600 seconds.
					pexec = new ExecutionProperties();
					pexec.loadProperties(propertyFileName);
				}
				
				// Retrieve the server configuration
				try
				{
					// The server configuration is required by both process actions (healthValve,
					// shutdownPort), so failure here stops before any action runs.
					serverConfig = new ServerConfiguration(catalinaBase);
				}
				catch (Exception exc)
				{
					logger.error(exc);
					logger.error("Unable to retrieve server configuration");
					status = ERROR;
				}

				if (status == SUCCESS)
				{
					// Execution of the action
					if (cmdLine.hasOption("wpr"))
					{
						// Exactly one action option is present here, because validateCommandArgs
						// rejects zero or several.
						status = doWaitProcessStart(cmdLine);
					}
					else if (cmdLine.hasOption("wps"))
					{
						status = doWaitProcessStop(cmdLine);
					}
					else if (cmdLine.hasOption("wss"))
					{
						status = doWaitServiceStop(cmdLine);
					}
					else if (cmdLine.hasOption("wsd"))
					{
						status = doWaitServiceDelete(cmdLine);
					}
					else
					{
						logger.error("The specified action has not been implemented");
					}
				}
			}
		}

		// Ending marker
		logger.trace("main <<<");
		// All done, exit the application
		System.exit(status);

		return;
	}

	
	// -------------------------------------------------------------------------------------------
	// ---                                    Logging Routines                                   ---
	// -------------------------------------------------------------------------------------------

	/**
	 * Configures the Log4J logging by changing the default log level.
	 */
	private static void configureLogging()
	{
		// Get the log level, using a default level of INFO
		Level logLevel = Level.INFO;
		// Matching ignores case. A value outside the listed names leaves the level at INFO without
		// a warning.
		String logLevelProperty = System.getProperty(PROPERTY_SERVER_LOG_LEVEL);
		if (logLevelProperty != null)
		{
			// Set the log level based on the value of the property
			switch (logLevelProperty.toUpperCase())
			{
			case "FATAL":
				logLevel = Level.FATAL;
				break;
			case "ERROR":
				logLevel = Level.ERROR;
				break;
			case "WARN":
				logLevel = Level.WARN;
				break;
			case "INFO":
				logLevel = Level.INFO;
				break;
			case "DEBUG":
				logLevel = Level.DEBUG;
				break;
			case "TRACE":
				logLevel = Level.TRACE;
				break;
			case "ALL":
				logLevel = Level.ALL;
				break;
			}
		}

	    // Set the log level for the current class
		LoggerContext lc = (LoggerContext) LogManager.getContext(false);
		Configuration config = lc.getConfiguration();
		// If no logger is configured under this class name, Log4j returns the nearest ancestor's
		// config, and the level is then applied to that ancestor.
		config.getLoggerConfig(ExecutionInterface.class.getName()).setLevel(logLevel);
		// Loggers pick up a changed LoggerConfig level only after updateLoggers.
		lc.updateLoggers();
	}

	/**
	 * Configure the log appender for the log file.
	 */
	private static void configureLogFileAppender()
	{
		// Starting marker
		logger.trace("configureLogFileAppender >>>");
		
		// The catalina log directory
		File logPath = new File(catalinaBase, LOG_FILE_DIRECTORY);
		File catalinaLogDir = null;
		try
		{
			// Canonicalising resolves relative parts and "..", so the appender file names below
			// are absolute.
			catalinaLogDir = new File(logPath.getCanonicalPath());
		}
		catch (IOException exc)
		{
			logger.error("Unable to validate path " + logPath.getPath());
			logger.warn("No log file will be generated or updated for this execution");
			catalinaLogDir = null;
		}
		finally
		{
			// Programmatic Configuration
			LoggerContext lc = (LoggerContext) LogManager.getContext(false);
			// This runs in finally, so the IOException path also reaches it. catalinaLogDir is
			// null then, and no appender is added.
			Configuration config = lc.getConfiguration();

			// Confirm the log directory is usable
			if (catalinaLogDir != null &&
					catalinaLogDir.exists() &&
					catalinaLogDir.isDirectory() &&
					catalinaLogDir.canWrite())
			{
				// The format layout of the log entries
				PatternLayout layout = PatternLayout.newBuilder()
						.withConfiguration(config)
						.withPattern("%d %-5p (%t) [%c] %m%n")
						.build();

				// Set the rolling log file properties
				DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
						.withMin("1")
						.withMax(LOG_FILE_MAX_COUNT)
						.build();

				// Appender for the application log file
				RollingFileAppender vfabAppender = RollingFileAppender.newBuilder()
						.setName("vfabric")
						.setLayout(layout)
						.setConfiguration(config)
						.withPolicy(SizeBasedTriggeringPolicy.createPolicy(LOG_FILE_MAX_SIZE))
						.withFileName(new StringBuilder().append(catalinaLogDir)
								.append(File.separator)
								.append(LOG_FILE_NAME)
								.append(LOG_FILE_EXTENSION)
								.toString())
						.withFilePattern(new StringBuilder().append(catalinaLogDir)
								.append(File.separator)
								.append(LOG_FILE_NAME)
								.append(".%i")
								.append(LOG_FILE_EXTENSION)
								.toString())
						.withCreateOnDemand(true)
						.withStrategy(strategy)
						.build();

				// The appender is started before it is attached, so events routed to it are not
				// dropped by a stopped appender.
				vfabAppender.start();
				config.addAppender(vfabAppender);
				// Attaching to the root logger sends output from every logger to the file, not
				// only this class.
				lc.getRootLogger().addAppender(vfabAppender);
				lc.updateLoggers();
			}
		}
		// Ending marker
		logger.trace("configureLogFileAppender <<<");

		return;
	}


	// -------------------------------------------------------------------------------------------
	// ---                               Action-specific Routines                                ---
	// -------------------------------------------------------------------------------------------

	/**
	 * Retrieves and validates the "-D" properties specifying the folders and files
	 * required for the actions to execute.
	 *
	 * @return -  A integer value that indicates the status of the operation.
	 *            A non-zero value indicates an error.
	 */
	private static int getEnvironment()
	{
		// Starting marker
		logger.trace("getEnvironment >>>");

		// Locals
		int status = SUCCESS;

        // Read and validate the CATALINA_HOME property
		String homePath = System.getProperty(PROPERTY_CATALINA_HOME);
		if (homePath == null)
		{
			logger.error("The \"" + PROPERTY_CATALINA_HOME +
					"\" property is required but not defined");
			status = ERROR;
		}
		else
		{
			// Extract the CATALINA_HOME "-D" value
			File homeHandle = new File(homePath);
			try
			{
				catalinaHome = homeHandle.getCanonicalFile();
				logger.debug("catalinaHome = " + catalinaHome);
			}
		    catch (IOException exc)
		    {
		    	logger.error("Unable to validate path " + homePath);
				status = ERROR;
		    }
		}

        // Read and validate the CATALINA_BASE property
		String basePath = System.getProperty(PROPERTY_CATALINA_BASE);
		if (basePath == null)
		{
			logger.error("The \"" + PROPERTY_CATALINA_BASE +
					"\" property is required but not defined");
			status = ERROR;
		}
		else
		{
			// Extract the CATALINA_BASE "-D" value
			File baseHandle = new File(basePath);
			try
			{
				catalinaBase = baseHandle.getCanonicalFile();
				logger.debug("catalinaBase = " + catalinaBase);
			}
		    catch (IOException exc)
		    {
		    	logger.error("Unable to validate path " + basePath);
				status = ERROR;
		    }
		}

        // Read and validate the CATALINA_PID property
		String pidPath = System.getProperty(PROPERTY_CATALINA_PID);
		// The PID file is optional. When it is absent, catalinaPID stays null and the process
		// actions rely on -pid or the server configuration.
		if(pidPath != null)
		{
			// Extract the CATALINA_PID "-D" value
			File pidHandle = new File(pidPath);
			try
			{
				catalinaPID = pidHandle.getCanonicalFile();
				logger.debug("catalinaPID  = " + catalinaPID);
			}
		    catch (IOException exc)
		    {
		    	logger.error("Unable to validate path " + pidPath);
				status = ERROR;
		    }
		}

        // Determine and validate the CATALINA_OUT log file
		String outPath = System.getProperty(PROPERTY_CATALINA_OUT);
		if (outPath == null)
		{
			// If missing, default to the most common use
			outPath = catalinaBase + File.separator + LOG_FILE_DIRECTORY +
								File.separator + DEFAULT_LOG_FILE_NAME;
		}
		File outPathHandle = new File(outPath);
		try
		{
			catalinaOut = outPathHandle.getCanonicalFile();
			logger.debug("catalinaOut  = " + catalinaOut);
		}
	    catch (IOException exc)
	    {
	    	logger.error("Unable to validate path " + outPath);
			status = ERROR;
	    }

        // Read and validate the -D initial log file size property
		String logSize = System.getProperty(PROPERTY_SERVER_LOG_SIZE);
		// An empty value is ignored. Only plain digits are accepted, so "-5" or "1.5" only logs a
		// warning and the size stays -1.
		if (logSize != null && logSize.length() > 0)
		{
			if (logSize.matches("\\d+"))
			{
				initialLogFileSize = Long.valueOf(logSize);
				logger.debug("initialLogFileSize  = " + initialLogFileSize);
			}
			else
			{
				logger.warn("The value or system property " + PROPERTY_SERVER_LOG_SIZE + " is invalid: " + logSize);
			}
		}

		// Ending marker
		logger.trace("getEnvironment <<<");
		return status;
	}

	/**
	 * Build the list of command line options and parse the actual command line.
	 * 
	 * @param  args - The various command arguments.
	 * 
	 * @return  -  A CommandLine object containing the parsed options.
	 * 
	 * @throws ParseException  -  Occurs if an error occurs during the parsing.
	 */
	private static CommandLine parseCommandLine(String[] args) throws ParseException
	{
		// Starting marker
		logger.trace("parseCommandLine >>>");

		// Display the command line arguments
		if (logger.isDebugEnabled())
		{
			// The arguments are echoed to STDOUT, not to the log, whenever debug logging is
			// enabled.
			for (String strValue : args)
			{
				System.out.println("   >> " + strValue);
			}
		}

		/*
		 * Construct the list of command line options.
		 */
		options.addOption(
				"h",
				"help",
				false,
				"ACTION: Display this help and usage message.");

		// Options accumulate in the static Options object, so this method is meant to run once per
		// process.
		options.addOption(
		        "wpr",
		        "waitprocessstart",
		        false,
		        "ACTION: Wait for process to start and report ready.");
		
		options.addOption(
		        "wps",
		        "waitprocessstop",
		        false,
		        "ACTION: Stop process and wait for termination.");

		options.addOption(
		        "wss",
		        "waitservicestop",
		        false,
		        "ACTION: Stop Windows Service and wait for termination.");

		options.addOption(
		        "wsd",
		        "waitservicedelete",
		        false,
		        "ACTION: Delete Windows Service and wait for deletion.");

		options.addOption(
		        "n",
		        "name",
		        true,
		        "Name of the Windows Service to operate on.  Required for 'wss' and 'wsd' actions.");
		
        options.addOption(
		        "pid",
		        "processid",
		        true,
		        "Process ID of the process to operate on.  Optional for 'wsp' action.");
        
		options.addOption(
		        "t",
		        "timeout",
		        true,
		        "Maximum time to wait for result.  Optional for all actions.");
		
        options.addOption(
		        "v",
		        "verbose",
		        false,
		        "Output run-time status messages to STDOUT (separate from logging).  Optional for all actions.");
		/*
		 * Process command line arguments
		 */
		CommandLineParser cmdParser = new DefaultParser();

		// Parse the command line
		CommandLine cmdLine;
		try
		{
			cmdLine = cmdParser.parse(options, args);
		}
		catch (ParseException exc)
		{
			logger.error(exc.getMessage());
			// The parser's own message is logged here and replaced by a generic one, which main
			// logs as fatal.
			throw new ParseException("Command line parsing failed");
		}

		// Ending marker
		logger.trace("parseCommandLine <<<");
		return cmdLine;
	}

	/**
     * Validate the set of command line options for consistancy.
	 * 
	 * @param cmdLine -  The parsed command line and its arguments.
	 * 
	 * @throws IllegalArgumentException  -  Argument and/or option values are not valid.
	 */
	private static void validateCommandArgs(CommandLine cmdLine)
			throws IllegalArgumentException
	{
		// Starting marker
		logger.trace("validateCommandArgs >>>");
		
		// Help skips every other check, so -h combined with any options is accepted.
		if (!cmdLine.hasOption("h"))
		{
			// Make sure an action argument was specified
			int actionCount = 0;
			if (cmdLine.hasOption("wpr")) actionCount++;
			if (cmdLine.hasOption("wps")) actionCount++;
			if (cmdLine.hasOption("wss")) actionCount++;
			if (cmdLine.hasOption("wsd")) actionCount++;
			
			// Check for missing action argument
			if (actionCount == 0)
			{
				throw new IllegalArgumentException("An action argument is required");
			}
			// Check for multiple action arguments
			if (actionCount > 1)
			{
				throw new IllegalArgumentException("Only one action argument at a time is allowed");
			}
			
			// Check for a missing name for some actions
			if (cmdLine.hasOption("wss") || cmdLine.hasOption("wsd"))
			{
				// The service name is required
				if (!cmdLine.hasOption("n"))
				{
					throw new IllegalArgumentException("An Windows service name argument is required");
				}
			}
			
			// Ensure timeout value is valid
			if (cmdLine.hasOption("t"))
			{
				// Can be used with wpr, wps, wss, and wsd actions
				if (cmdLine.hasOption("wpr") || cmdLine.hasOption("wps") || cmdLine.hasOption("wss") || cmdLine.hasOption("wsd"))
				{
					String optionValue = cmdLine.getOptionValue("t");
				   	int intValue = -1;
					try
					{
						intValue = Integer.parseInt(optionValue);
					}
					catch (NumberFormatException exc)
					{
						throw new IllegalArgumentException("The specified timeout value is not a valid integer");
					}

					// Accepted timeouts are 1 to 3600 seconds. Zero and negative values are
					// rejected.
					if (intValue <= 0 || intValue > 60*60)
					{
						// Any value greater than one hour is unreasonable
						throw new IllegalArgumentException("The specified timeout value is not in allowed range of 0 to 3600");
					}
				}
				else
				{
					throw new IllegalArgumentException("A timeout value is not a valid for the selected action");
				}
			}				
			
			// Check for a missing service name argument for some actions
			if (cmdLine.hasOption("wss") || cmdLine.hasOption("wsd"))
			{
				// The service name is required
				if (!cmdLine.hasOption("n"))
				{
					throw new IllegalArgumentException("The wait-for-service actions require a service name argument");
				}
			}
			
			// Ensure process ID value is valid
			if (cmdLine.hasOption("pid"))
			{
				// Can be used with wpr and wps
				if (cmdLine.hasOption("wpr") || cmdLine.hasOption("wps"))
				{
					String optionValue = cmdLine.getOptionValue("pid");
					try
					{
						// Any positive int is accepted. Whether that process exists is checked
						// only by the action.
						int pidValue = Integer.parseInt(optionValue);
						if (pidValue <= 0)
						{
					   		throw new IllegalArgumentException("The specified process ID value must be greater than zero");
						}
					}
					catch (NumberFormatException exc)
					{
						throw new IllegalArgumentException("The specified process ID value is not a valid integer");
					}
				}
				else
				{
					throw new IllegalArgumentException("A process ID argument is not a valid for the selected action");
				}
			}
			
			// Ensure service name is valid
			if (cmdLine.hasOption("n"))
			{
				// Can only be used with the wss and wsd actions
				if (!(cmdLine.hasOption("wss") || cmdLine.hasOption("wsd")))
				{
					throw new IllegalArgumentException("A service name argument is not a valid for the selected action");
				}
			}
			
			// Set the verbose output option
			if (cmdLine.hasOption("v"))
			{
                // Verbose is set only when every earlier check passed, because a throw above
                // leaves it false.
                verbose = true;
                logger.debug("Verbose output is enabled");
			}
		}

		// Ending marker
		logger.trace("validateCommandArgs <<<");
		return;
	}
	
	/**
	 * Retrieves the properties file name set by the user.
	 * 
	 * @return  -  The properties file name, or null if none was set.
	 */
	private static String getPropertyFileName()
	{
		// Get the -D value for the properties file
		return System.getProperty(PROPERTY_FILE_OPTION_NAME);
	}
	
	/**
	 * Return the timeout to be used for the action.
	 * 
	 * @return  -  The timeout to be used for the action.
	 * @param cmdLine -  The parsed command line and its arguments.
	 * @param type  -  The timeout type.
	 */
	private static int getTimeout(CommandLine cmdLine, TimeoutType type)
	{
		// Starting marker
		logger.trace("getTimeout(" + type + ") >>>");
		
		// Precedence is: the -t value, then the per-type property, then 600 seconds. parseInt
		// cannot fail on -t here, because validateCommandArgs already parsed it.
		int timeout = 0;
		if (cmdLine.hasOption("t"))
		{
			String optionValue = cmdLine.getOptionValue("t");
			timeout = Integer.parseInt(optionValue);
		}
		else if (pexec == null)
		{
			// No execution properties were loaded; use the default
			timeout = 600;
		}
		else
		{
			switch (type)
			{
			case PROCESS_START:
				timeout = pexec.getProcessStartTimeout();
				// The property-not-found sentinel is mapped to the same 600-second default used
				// when no properties file is loaded.
				if (timeout == pexec.EXEC_INT_PROPERTY_NOT_FOUND) timeout = ServerProcess.DEFAULT_SECONDS_WAIT_SERVER_START;
				break;
			case PROCESS_STOP:
				timeout = pexec.getProcessStopTimeout();
				if (timeout == pexec.EXEC_INT_PROPERTY_NOT_FOUND) timeout = ServerProcess.DEFAULT_SECONDS_WAIT_SERVER_STOP;
				break;
			case SERVICE_STOP:
				timeout = pexec.getServiceStopTimeout();
				if (timeout == pexec.EXEC_INT_PROPERTY_NOT_FOUND) timeout = WindowsService.DEFAULT_SECONDS_WAIT_SERVICE_STOP;
				break;
			case SERVICE_DELETE:
				timeout = pexec.getServiceDeleteTimeout();
				if (timeout == pexec.EXEC_INT_PROPERTY_NOT_FOUND) timeout = WindowsService.DEFAULT_SECONDS_WAIT_SERVICE_DELETE;
				break;
			default:
				logger.error("Invalid timeout ID value" + type);
				break;
			}
		}
		
		logger.debug("Timeout value is " + timeout + " seconds");
		// Ending marker
		logger.trace("getTimeout <<<");

		return timeout;
	}
	
	/**
	 * Perform a "wait for server start" operation.  The process ID is taken from the
	 * command line or from the "CATALINA_PID" file.
	 * 
	 * @param cmdLine -  The parsed command line and its arguments.
	 * 
	 * @return  -  A integer value that indicates the status of the operation.
	 *             A non-zero value indicates an error.
	 */
	private static int doWaitProcessStart(CommandLine cmdLine)
	{
		// Starting marker
		logger.trace("doWaitProcessStart >>>");

		// Locals
		int status = SUCCESS;

		// Calculate the timeout
		int timeout = getTimeout(cmdLine, TimeoutType.PROCESS_START);

		// Access to operating system services
		ServerProcess sp = new ServerProcess();
		
		// -1 marks "no PID yet". retry counts the seconds already spent polling for the PID file.
		long serverPID = -1;
		int retry = 0;
		if (verbose) System.out.println("Wait for server start will timeout in " + timeout + " seconds ...");
		// Retrieve the server process ID
		if (cmdLine.hasOption("pid"))
		{
			// The process ID was passed a command line argument
			String optionValue = cmdLine.getOptionValue("pid");
			// The validated range guarantees a positive value that fits in an int.
			serverPID = Integer.parseInt(optionValue);
		}
		else
		{
			// Try to retrieve the process ID from the -D property file
			if (catalinaPID != null)
			{
				// The CATALINA_PID should be present but may take a few moments to be generated
				for (retry=0; serverPID == -1 && retry < timeout; retry++)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException exc)
					{
						// An interrupt is logged, and polling continues with the next read
						// attempt.
						logger.error(exc);
					}
					try
					{
						serverPID = sp.getPID(catalinaPID);
					}
					catch (IOException exc)
					{
						logger.debug("Wait " + (retry+1) + " - Failed to retrieve PID");
					}
				}
			}
		}

		// Determine if the serverPID value is valid
		// Note:  This check is only necessary for UNIX based systems.
		if (serverPID <= 0)
		{
			// The server PID was not specified on the command line nor returned by the CATALINA_PID
			if (sp.getOSType() == ServerProcess.OSType.OS_TYPE_UNIX)
			{
				if (catalinaPID != null)
				{
					logger.error("New server process ID file does not exist");
				}
				else
				{
					logger.error("A valid server process ID is required to wait for process start, but one could not be found");
					logger.error("Failed to wait for the process to start up");
									
				}
				// Fails unless the health valve wait below runs and sets the status
				status = ERROR;
			}
		}
		else
		{
			logger.debug("New server process ID is " + serverPID);
		}
		
		// Without a PID, the wait still runs when the health valve is enabled. In that case
		// waitForStartup receives -1 as the PID.
		if (serverPID > 0 || serverConfig.healthValve)
		{
			// Only wait if we have a valid process ID value -or- the server health valve is enabled
			status = sp.waitForStartup(serverPID, timeout - retry);
			if (status != SUCCESS)
			{
				// Process start wait failed
				if (serverPID > 0)
				{
					logger.warn("Wait for process " + serverPID + " to fully start timed out or failed");
				}
				else
				{
					logger.warn("Wait for process to fully start timed out or failed");
				}
				
			}
			else
			{
				// Process start wait was successfull
				if (serverPID > 0)
				{
					logger.debug("Wait for process " + serverPID + " to fully start was successfull");
				}
				else
				{	
					logger.debug("Wait for process to fully start was successfull");
				}
			}
		}

		// Ending marker
		logger.trace("doWaitProcessStart <<<");
		return status;
	}
	
	/**
	 * Perform a "wait for process to stop" operation.  The process ID is taken from the
	 * command line or from the "CATALINA_PID" file.
	 * 
	 * @param cmdLine -  The parsed command line and its arguments.
	 * 
	 * @return  -  A integer value that indicates the status of the operation.
	 *             A non-zero value indicates an error.
	 */
	private static int doWaitProcessStop(CommandLine cmdLine)
	{
		// Starting marker
		logger.trace("doWaitProcessStop >>>");

		// Locals
		int status = SUCCESS;
		int timeout = getTimeout(cmdLine, TimeoutType.PROCESS_STOP);
		long serverPID = -1;
		boolean foundPIDFile = false;
		boolean deletePIDFile = false;
		
		// Access to operating system services
		ServerProcess sp = new ServerProcess();

		if (verbose) System.out.println("Wait for server stop will timeout in " + timeout + " seconds ...");

		// Retrieve the server process ID
		if (status == SUCCESS)
		{
			if (cmdLine.hasOption("pid"))
			{
				// The process ID was passed a command line argument
				String optionValue = cmdLine.getOptionValue("pid");
				serverPID = Integer.parseInt(optionValue);
			}
			else
			{
				// Try to retrieve the process ID from the "-D" property file
				if (catalinaPID != null)
				{
					// Extract the process ID
					try
					{
						// Read the PID from the process ID file
						serverPID = sp.getPID(catalinaPID);
						foundPIDFile = true;
					}
					catch (IOException exc)
					{
						logger.error(exc);
						logger.error("Failed to retrieve the process ID");
						status = ERROR;
					}
				}
			}
			
			// Log the server process ID
			logger.debug("Process ID is " + serverPID);
		}
		
		// Determine if the serverPID value is valid
		// Note:  This check is only necessary for UNIX based systems.
		if (serverPID <= 0 && sp.getOSType() != ServerProcess.OSType.OS_TYPE_WINDOWS)
		{
			// The server PID was not specified on the command line nor retrieved via the CATALINA_PID
			logger.error("The server process ID value is invalid: " + serverPID);
			deletePIDFile = true;
			status = ERROR;
		}
		else
		{
			// If a server process ID is known, make sure the process is running.
			if (serverPID > 0)
			{
				status = sp.getProcessStatus(serverPID);
				// Any value other than PROCESS_EXISTS marks the PID file for deletion, but status is
				// still not SUCCESS.
				if (status != ServerProcess.PROCESS_EXISTS)
				{
					logger.warn("Server process " + serverPID + " does not exist");
					deletePIDFile = true;
				}
			}
			else
			{
				/*
				 * If a server shutdown port is configured, then we will assume the process is running;
				 * allowing the catalina "stop" command to finish the processing.
				 */
				if (serverConfig.shutdownPort.length() > 0) status = ServerProcess.PROCESS_EXISTS;
			}

			if (status == ServerProcess.PROCESS_EXISTS)
			{
				// The process is running or is assumed to be listening on a shutdown port
				if (serverConfig.shutdownPort.length() > 0 && Integer.valueOf(serverConfig.shutdownPort) > 0)
				{
					// A valid shutdown port is set
					logger.debug("A shutdown port is configured (" + serverConfig.shutdownPort + ")");
					// Use the Tomcat Bootstrap to issue the stop command through the shutdown port
					logger.debug("Calling catalina to perform the server stop action");
					String[] catalinaArgs = { "stop" };
					// The Tomcat stop command runs inside this JVM through Bootstrap, using the
					// shutdown port from the server configuration.
					Bootstrap.main(catalinaArgs);
					// No return value so we'll default to success (zero).
					status = SUCCESS;
					deletePIDFile = true;
				}
				else
				{
					/*
					 * Since we have a valid server process ID, use the most common OS method
					 * for UNIX or Windows platforms to terminate the process.
					 */
					if (serverPID > 0)
					{
						status = sp.terminateProcess(serverPID);
						if (status != SUCCESS)
						{
							logger.error("Failed to terminate process " + serverPID);
						}
						else
						{
							logger.debug("Termination of process " + serverPID + " was successfull");
							deletePIDFile = true;
						}
					}
				}
				// If the terminate command was successful, wait for the process to stop
				if (status == SUCCESS && serverPID > 0)
				{
					// The full timeout is spent only after a stop or terminate succeeded and a PID
					// is known. A stop sent only through the shutdown port with no PID is not
					// waited on.
					status = sp.waitForTermination(serverPID, timeout);
					if (status != SUCCESS)
					{
						// Process termination wait failed
						logger.warn("Wait for process " + serverPID + " to terminate timed out or the process does not exist");
					}
					else
					{
						// Process termination wait was successfull
						logger.debug("Wait for process " + serverPID + " to terminate was successfull");
					}
				}
			}
			// Delete the PID file if the process is no longer active
			if (status == SUCCESS && foundPIDFile && deletePIDFile)
			{
				status = sp.deletePIDFile(catalinaPID);
				if (status != SUCCESS)
				{
					logger.warn("Failed to delete process ID file " + catalinaPID.getPath());
					// Failing to delete the file is only a warning and does not change the exit
					// code.
					status = SUCCESS;
				}
				else
				{
					logger.debug("Deleted process ID file " + catalinaPID.getPath());
				}
			}
		}

		// Ending marker
		logger.trace("doWaitProcessStop <<<");
		return status;
	}
	
	/**
	 * Perform a "wait for service to stop" Windows operation.
	 * 
	 * @param cmdLine -  The parsed command line and its arguments.
	 * 
	 * @return  -  A integer value that indicates the status of the operation.
	 *             A non-zero value indicates an error.
	 */
	private static int doWaitServiceStop(CommandLine cmdLine)
	{
		// Starting marker
		logger.trace("doWaitServiceStop >>>");

		// Locals
		int status = SUCCESS;

		// Set the timeout
		int timeout = getTimeout(cmdLine, TimeoutType.SERVICE_STOP);

		// Retrieve the service name from the command line
		String serviceName = cmdLine.getOptionValue("n");

		// Wait for the service to stop
		WindowsService ws = new WindowsService();
		// The wait status becomes the process exit code through main, so non-zero values pass
		// straight to the caller.
		status = ws.waitForStop(serviceName, timeout);
		if (status != SUCCESS)
		{
			// Wait for the service to stop failed
			logger.warn("Wait for service " + serviceName + " to stop timed out or the service does not exist");
		}
		else
		{
			// Wait for the service to stop was successfull
			logger.debug("Wait for service " + serviceName + " to stop ended successfully");
		}
		
		// Ending marker
		logger.trace("doWaitServiceStop <<<");

		return status;
	}
	
	/**
	 * Perform a "wait for service to be deleted" Windows operation.
	 * 
	 * @param cmdLine -  The parsed command line and its arguments.
	 * 
	 * @return  -  A integer value that indicates the status of the operation.
	 *             A non-zero value indicates an error.
	 */
	private static int doWaitServiceDelete(CommandLine cmdLine)
	{
		// Starting marker
		logger.trace("doWaitServiceDelete >>>");

		// Locals
		int status = SUCCESS;
		
		// Set the timeout
		int timeout = getTimeout(cmdLine, TimeoutType.SERVICE_DELETE);

		// Retrieve the service name from the command line
		String serviceName = cmdLine.getOptionValue("n");

		// Wait for the service to be deleted
		WindowsService ws = new WindowsService();
		// Same contract as waitForStop. The service name is present, because validation requires
		// -n for this action.
		status = ws.waitForDelete(serviceName, timeout);
		if (status != SUCCESS)
		{
			// Wait for the service to be deleted failed
			logger.warn("Wait for service " + serviceName + " to be deleted timed out");
		}
		else
		{
			// Wait for the service to be deleted was successfull
			logger.debug("Wait for service " + serviceName + " to be deleted ended successfully");
		}

		// Ending marker
		logger.trace("doWaitServiceDelete <<<");

		return status;
	}

}
