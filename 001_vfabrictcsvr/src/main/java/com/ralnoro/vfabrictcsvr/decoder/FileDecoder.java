package com.ralnoro.vfabrictcsvr.decoder;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** 
 **********************************************************************************
 * <p>
 * FileDecoder - Used to decode values stored in property files
 *  </p>
 *	
 **********************************************************************************
 */
public class FileDecoder {
//*****************************************************************************
//
// Class Variables
//
//*****************************************************************************

    /**
     * logger for all instances of this class
     */
	private static Logger logger = Logger.getLogger(FileDecoder.class);
	/**
	 * Filled by parseCommandLine and read again by the help printer, so help lists only options
	 * added before printing.
	 */
	private static Options options = new Options();

	
//*****************************************************************************
//
// Interface Methods
//
//*****************************************************************************	
	/**
	 * Main method used to decode values
	 * <p>
	 * @param args
	 */

	public static void main (String[]args){
		// Setup the logging environment
		Logger rootLog = Logger.getRootLogger(); 
        // Add a console appender
        rootLog.addAppender(new ConsoleAppender(
                new PatternLayout("%-5p %c{1} - %m%n"))); 
        // Log messages of INFO or higher level
        rootLog.setLevel(Level.INFO);
		
		boolean success = true;
		CommandLine cmdLine = null;
		
		// Parse the command line arguments
		try {
			// parseCommandLine registers the options, so it must run before any use of the options
			// set, including the help output.
			cmdLine = parseCommandLine(args);
		}
		catch (ParseException exc) { 
			success = false;
			logger.fatal(exc.getMessage());
		}
		
		if (success) {
			try {
				validateCommandArgs(cmdLine);
			}
			catch (ParseException exc) { 
				success = false;
				logger.fatal(exc.getMessage());
				logger.fatal("Command line argument validation failed");
			}
		}
				
		if (success) {
			// Help takes priority: when -h is given, -v is ignored and nothing is decoded.
			if(cmdLine.hasOption("h")) {
				// Print help if requested
				String header = String.format(
						"%nEncode or decode values for secure storage in property files.%n%n");
				String footer =	String.format("%nCopyright (c) 2021 by Example Corp., Anytown");
				HelpFormatter formatter = new HelpFormatter();
				formatter.setLeftPadding(3);
				formatter.setWidth(85);
				// A null comparator keeps options in the order they were added instead of sorting
				// them.
				formatter.setOptionComparator(null);
				formatter.printHelp("filedecoder", header, options, footer, true);
			} 
			else {
				// Decode the requested value

				String result = decodeValue(
						cmdLine.getOptionValue("v"));
                //Display decoded value to stdout. 
				
				if (result != null && !result.isEmpty()) {
					// Only the decoded value goes to stdout so that scripts can capture it.
					System.out.println(result);
				}
				else {
					// Empty or failed decoding is logged and the exit code is 1.
					success = false;
					logger.error("Unable to retrieve property key argument");				
				}
			}


		}
		
		// returns 0 (OK) or 1 (a fatal error occurred)
		System.exit(success ? 0 : 1);

	}

	/**
	 * Debug echoing goes to stdout, so decoded output that is captured also holds these lines when
	 * debug logging is on. The parser's own message is logged and replaced with a generic one.
	 */
	private static CommandLine parseCommandLine(String[] args) throws ParseException {

		// Display calling command and arguments
		if(logger.isDebugEnabled()) {
			logger.debug(FileDecoder.class + " main: " );
			for( String strValue : args ){
				System.out.println( "   >> " + strValue );
			}
		}
		
		// Add options and descriptions used to display help information
		options.addOption("h", "help", false,
				"ACTION: Display this help and usage message");
		options.addOption("v", "value", true,
				"The value to be encoded or decoded");

		// Create the command line parser
		CommandLineParser cmdParser = new DefaultParser();

		// Parse the command line arguments
		CommandLine cmdLine;
		try {
			cmdLine = cmdParser.parse(options, args);
		} catch (ParseException exc) {
			logger.error(exc.getMessage());
			throw new ParseException("Command line parsing failed");
		}
		return cmdLine;
	}

	private static void validateCommandArgs(CommandLine cmdLine) 
			throws ParseException {
		/**
		 * validateCommandArgs - This function will validate the command line 
     	 * arguments passed to the FileDecoder class
		 *
		 * @param   CommandLine		cmdLine
		 * @return	NA 
		 * @throws	ParseException
     	 */

		if (!cmdLine.hasOption("h") && !cmdLine.hasOption("v")) {
			// At least one of -h or -v must be present; any other arguments alone fail here.
			throw new ParseException(
					"A value that is to be encoded or decoded is required.");
		}
	}
	
	/**
	 * Returns null when the key is not found, and the initial "" on an exception; main treats
	 * both as a failed decode.
	 */
	private static String decodeValue(String propertykey) {
		/**
		 * decodeValue - This function decodes a value
		 *
		 * @param   String 		propertykey
		 * @return	String 		decoded value
     	 */

		PropertyDecoder propertyDecoder = new PropertyDecoder();
		String decodedValue = "";
		try {
			decodedValue = propertyDecoder.getProperty(propertykey);
		}
		catch (Exception exc) {
			logger.error(exc);
			logger.error("Failed to decode the value");
		}
		return decodedValue;
	}
	

}
