/*
 * Drains a child process's stdout and stderr at the same time and collects every line into one
 * buffer. Both streams are read on a two-thread pool, and each line goes through a synchronized
 * append. Lines from the two streams therefore interleave in the order they arrive. The exit code
 * is only stored here, for a caller to set and read.
 */
package org.ixvanix.manager.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Logger;

public class ShellParser {
	private StringBuilder outputMessage;
	private int exitCode = 0;

	private static final Logger logger = Log.getLogger(ShellParser.class);
	/**
	 * The pool is shut down at the end of runParsing, so each instance can parse one process; the
	 * tasks of a second call would be rejected.
	 */
	private ExecutorService shellParserExecutor = null;

	public ShellParser() {
		outputMessage = new StringBuilder();
        shellParserExecutor = Executors.newFixedThreadPool(2);
	}

	/**
	 * Blocks until both streams reach end of input, which happens when the process closes them.
	 * Reading both at once keeps the child from stalling on a full pipe buffer.
	 */
	void runParsing(final Process process, final String packageName) {
		if (process == null)
			return;
        final Thread inputThread = new Thread(){
            public void run(){
		        parseStdOut(process.getInputStream(), packageName);
            }
        };
        final Thread errorThread = new Thread(){
            public void run(){
                parseStdErr(process.getErrorStream(), packageName);
            }
        };
		// The Thread objects serve only as Runnables: the pool calls their run methods and never
		// starts them as threads.
		Future<?> outputFuture = shellParserExecutor.submit(inputThread);
        Future<?> errorFuture = shellParserExecutor.submit(errorThread);
        try{
            outputFuture.get();
            errorFuture.get();
        }catch(InterruptedException ie){
        	logger.throwing(ie);
        	Thread.currentThread().interrupt();
        }catch(ExecutionException ee){
        	logger.throwing(ee);
        }finally{
		    // Loops until the pool reports that it has terminated, which follows once both readers
		    // have returned.
		    while((!shellParserExecutor.isTerminated()) || (!shellParserExecutor.isShutdown())){
		    	shellParserExecutor.shutdownNow();
		    	shellParserExecutor.shutdown();
		    }
        }
	}

	protected void parseStdOut(InputStream input, String packageName) {
		BufferedReader br = null;
		String line;

		try {
			// Decodes with the platform's file-name encoding; a null packageName is logged as
			// "system".
			InputStreamReader isr = new InputStreamReader(input, PlatformUtil.CURRENT_CHARSET);
			br = new BufferedReader(isr);
			if (packageName == null)
				packageName = "system";
			while ((line = br.readLine()) != null) {
				appendToOutMessages(line.trim() + "\n");
				logger.trace("\t[" + packageName + "] " + line);
			}

		} catch (IOException ioe) {
			logger.error("Shellparser fail to parse input stream.");
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				logger.error("ShellParser fail to close output stream.");
			}
		}
	}

	/**
	 * Synchronized because the stdout and stderr readers append from two pool threads.
	 */
	private synchronized void appendToOutMessages(String msg) {
		outputMessage.append(msg);
	}

	protected void parseStdErr(InputStream input, String packageName) {
		BufferedReader br = null;
		String line;

		try {
			InputStreamReader isr = new InputStreamReader(input, PlatformUtil.CURRENT_CHARSET);
			br = new BufferedReader(isr);
			if (packageName == null)
				packageName = "system";
			while ((line = br.readLine()) != null) {
				appendToOutMessages(line.trim() + "\n");
				logger.trace("\t[" + packageName + "] " + line);
			}
		} catch (IOException ioe) {
			logger.throwing(ioe);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				logger.error("ShellParser fail to close output stream.");
			}
		}
	}

	public String getOutputMessage() {
		return outputMessage.toString();
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}
}
