package com.ralnoro.vfabrictcsvr.decoder;

import java.io.File;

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
 * Command line tool to encode or decode property values
 */
public class RunDecoder {

	private static Logger logger = Logger.getLogger(RunDecoder.class);
	private static Options options = new Options();

	/**
	 * Main:  Entry point for the tool
	 * 
	 * @param args:
	 *            The command line arguments
	 */
	public static void main(String[] args) {
		
		// Initialize a default log4j logging handle
		Logger root = Logger.getRootLogger();
		// A console appender is attached to the root logger so that errors reach the terminal.
		// INFO level hides the debug byte dumps.
		root.addAppender(new ConsoleAppender(new PatternLayout("%-5p %c{1} - %m%n"))); 
		root.setLevel(Level.INFO);		
		
		// Parse the command line arguments
		boolean success = true;
		CommandLine cmdLine = null;
		try {
			// parseCommandLine also registers the options, so the help text below depends on it
			// having run.
			cmdLine = parseCommandLine(args);
		} catch (ParseException exc) {
			success = false;
			logger.fatal(exc.getMessage());
		}
		
		// Validate the set of subcommand to determine the proper action to perform
		if (success) {
			try {
				validateCommandArgs(cmdLine);
			} catch (ParseException exc) {
				success = false;
				logger.fatal(exc.getMessage());
				logger.fatal("Command line argument validation failed");
			}
		}
		
		// Process the selected action
		if (success) {
			
			// Display help and usage if the --help option has been specified
			if (cmdLine.hasOption("h")) {
				// Help takes precedence. Validation skips every other check when -h is present.
				String header = String.format("%n" +
						"Encode or decode values for secure storage in property files.%n"+
						"%n");
				String footer = String.format("%n" +
						"Copyright (c) 2021 by Example Vendor Inc., Exampletown 00000");
				HelpFormatter formatter = new HelpFormatter();
				formatter.setLeftPadding(3);
				formatter.setWidth(85);
				// A null comparator keeps options in the order they were added.
				formatter.setOptionComparator(null);
				formatter.printHelp("rundecoder", header, options, footer, true);
			}
			
			else {
		
				// Encode the plain-text value
				if (cmdLine.hasOption("e")) {
					// A failed encode returns "", so nothing is printed.
					String result = encodeValue(cmdLine);
					if ((result != null) && (!result.isEmpty())) {
						System.out.println(result);
					}
				}
				
				// Decode the encrypted value
				if (cmdLine.hasOption("d")) {
					String result = decodeValue(cmdLine);
					if ((result != null) && (!result.isEmpty())) {
						System.out.println(result);
					}
				}
			}
			
		}
		
		// The exit status reflects only parsing and validation. Encode or decode failures are
		// logged, but the tool still exits with 0.
		System.exit(success ? 0 : 1);
		
	}  // End of main

	/**
	 * Parse the command line
	 * 
	 * @param args The command line arguments
	 * @return Returns the command line object parsed from the input
	 * @throws ParseException The command line failed to parse
	 */
	private static CommandLine parseCommandLine(String [] args) throws ParseException {

		if (logger.isDebugEnabled()) {
			logger.debug(RunDecoder.class + " main: ");
			for (String strValue : args) {
				// Arguments are echoed to stdout only when debug logging is on.
				System.out.println("   >> " + strValue);
			}
		}
		
		// Identify the set of options for this application
		options.addOption("e", "encode", false, "ACTION: Encode a plain-text value");
		options.addOption("d", "decode", false, "ACTION: Decode an encoded value");
		options.addOption("h", "help", false, "ACTION: Display this help and usage message");
		options.addOption("c", "config", true, "The predefined encryption configuraiton to use");
		options.addOption("pw", "password", true, 
				"The password used to encode and/or decode values");
		options.addOption("pwf", "password-file", true, 
				"The file containing the password used to encode and/or decode values");
		options.addOption("v", "value", true, 
				"The value to be encoded or decoded");
		
		CommandLineParser cmdParser = new DefaultParser();
		try {
			CommandLine cmdLine = cmdParser.parse(options, args);
			return cmdLine;
		} catch (ParseException exc) {
			logger.error(exc.getMessage());
			throw new ParseException("Command line parsing failed");
		}
		
	}  // End of parseCommandLine

	/**
	 * Validate the command line arguments
	 * 
	 * @param cmdLine The command line arguments
	 * @throws ParseException The command line failed to parse
	 */
	private static void validateCommandArgs(CommandLine cmdLine) throws ParseException {

		//  If this is not a help request, then check the validity of the subcommands
		if (!cmdLine.hasOption("h")) {

			// Confirm the existence of one action to perform (no defaults)
			if ((!cmdLine.hasOption("e")) && (!cmdLine.hasOption("d"))) {
				throw new ParseException("An action argument of either encode or decode is " +
						"required");
			}
			
			// Check that only one action is given
			else if ((cmdLine.hasOption("e")) && (cmdLine.hasOption("d"))) {
				throw new ParseException("Only one action argument of either encode or decode " +
						"is allowed");
			}
			
			// Check for an encryption configuration name
			if (!cmdLine.hasOption("c")) {
				throw new ParseException("An encryption configuration name argument is required");
			}
			
			// Confirm the existence of a password or password file (no defaults)
			if ((!cmdLine.hasOption("pw")) && (!cmdLine.hasOption("pwf"))) {
				throw new ParseException("A password argument of either a password or password " +
						"file is required");
			}
			
			// Check that only one password argument is given
			else if ((cmdLine.hasOption("pw")) && (cmdLine.hasOption("pwf"))) {
				throw new ParseException("Only one password argument of either a password or a " +
						"password file is allowed");
			}
			
			// Verify that a password file exists, if requested
			if (cmdLine.hasOption("pwf")) {
				File pwFile = new File(cmdLine.getOptionValue("pwf"));
				// Only existence is checked here. Readability is checked when
				// loadEncryptionPassword opens the file.
				if ((!pwFile.exists()) || (pwFile.isDirectory())) {
					throw new ParseException("The password file does not exist: " 
							+ cmdLine.getOptionValue("pwf"));
				}
			}
			
			// Check for a value that is to be encoded or decoded
			if (!cmdLine.hasOption("v")) {
				throw new ParseException("A value that is to be encoded or decoded is required.");
			}
			
		}
		
		return;
		
	}  // End of validateCommandArgs
	
	/**
	 * Encodes the plain-text value
	 * 
	 * @param cmdLine The command line arguments
	 * @return Encoded value
	 */
	private static String encodeValue(CommandLine cmdLine) {

		// No properties file is loaded here. The password comes from the command line or the
		// password file.
		PropertyDecoder propertyDecoder = new PropertyDecoder();
		
		String encodedValue = "";
	
		// Encode the value using the passed password
		if (cmdLine.hasOption("pw")) {
			try {
				encodedValue = propertyDecoder.encodeProperty(
						cmdLine.getOptionValue("c"),
						cmdLine.getOptionValue("pw"), 
						cmdLine.getOptionValue("v"));
			} catch (Exception exc) {
				logger.error(exc);
				logger.error("Failed to encode the value");
			}
		}
		
		// Encode the value using the password file
		if (cmdLine.hasOption("pwf")) {
			boolean success = true;
			File pwFile = new File(cmdLine.getOptionValue("pwf"));
			try {
				// Loads storedPassword, which the two-argument encodeProperty then uses.
				propertyDecoder.loadEncryptionPassword(pwFile);
			} catch (Exception exc) {
				logger.error(exc);
				logger.error("Failed to open and read the password file " + pwFile.getPath());
				success = false;							
			}
			if (success) {
				try {
					encodedValue = propertyDecoder.encodeProperty(
							cmdLine.getOptionValue("c"),
							cmdLine.getOptionValue("v"));
				} catch (Exception exc) {
					logger.error(exc);
					logger.error("Failed to encode the value");
				}		
			}
		}
		
		return encodedValue;
		
	}  // End of encodeValue
	
	/**
	 * Decodes the encoded value
	 * 
	 * @param cmdLine The command line arguments
	 * @return Decoded value
	 */
	private static String decodeValue(CommandLine cmdLine) {

		PropertyDecoder propertyDecoder = new PropertyDecoder();
		
		String decodedValue = "";
	
		// Decode the value using the passed password
		if (cmdLine.hasOption("pw")) {
			try {
				// The -v value must carry its "sasmtr01:" prefix. decodeProperty rejects anything
				// else.
				decodedValue = propertyDecoder.decodeProperty(
						cmdLine.getOptionValue("c"),
						cmdLine.getOptionValue("pw"), 
						cmdLine.getOptionValue("v"));
			} catch (Exception exc) {
				logger.error(exc);
				logger.error("Failed to decode the value");
			}
		}
		
		// Decode the value using the password file
		if (cmdLine.hasOption("pwf")) {
			boolean success = true;
			File pwFile = new File(cmdLine.getOptionValue("pwf"));
			try {
				// Loads storedPassword, which the two-argument decodeProperty then uses.
				propertyDecoder.loadEncryptionPassword(pwFile);
			} catch (Exception exc) {
				logger.error(exc);
				logger.error("Failed to open and read the password file " + pwFile.getPath());
				success = false;							
			}
			if (success) {
				try {
					decodedValue = propertyDecoder.decodeProperty(
							cmdLine.getOptionValue("c"),
							cmdLine.getOptionValue("v"));
				} catch (Exception exc) {
					logger.error(exc);
					logger.error("Failed to decode the value");
				}		
			}
		}
		
		return decodedValue;
		
	}  // End of decodeValue
	
}  // End of RunDecoder
