package com.ralnoro.vfabrictcsvr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main class as a child java process on the test class path, as its users run
 * it, and keeps its exit code and output.
 */
public class ChildJava {

	public final int exitCode;
	public final String out;
	public final String err;

	private ChildJava(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	/**
	 * The last line written to standard output: the result, after any console log lines.
	 */
	public String lastLine() {
		// trim drops the trailing newline so it cannot yield an empty last line. \R matches both
		// \n and \r\n. Empty output gives "".
		String[] lines = out.trim().split("\\R");
		return lines[lines.length - 1];
	}

	/**
	 * @param workDir the working directory, or null for the current one
	 * @param args    JVM options (-D...), then the main class, then its arguments
	 */
	public static ChildJava run(File workDir, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		// The child uses the same Java installation as the tests, not whatever java is on the
		// PATH.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(args));
		// Output goes to files, not pipes, so a child that writes a lot cannot block on a full
		// pipe while waitFor() waits.
		File outFile = File.createTempFile("child", ".out");
		File errFile = File.createTempFile("child", ".err");
		try {
			Process process = new ProcessBuilder(command).directory(workDir)
					.redirectOutput(outFile).redirectError(errFile).start();
			// A hung child is killed after two minutes so the test fails instead of stalling.
			if (!process.waitFor(120, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IllegalStateException("Timed out: " + command);
			}
			return new ChildJava(process.exitValue(),
					new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8),
					new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8));
		} finally {
			// The temporary files are deleted on timeout too. On success they are read before this
			// point.
			outFile.delete();
			errFile.delete();
		}
	}
}
