/*
 * Probes a TCP port by opening a client socket to it, and polls once a second until a port starts
 * or stops accepting connections. "Available" means the connect failed, so a listener that accepts
 * makes the port unavailable. Both wait methods build on that probe and throw
 * IllegalStateException when their limit runs out.
 */
package com.ralnoro.vfabrictcsvr.startup;

import java.net.Socket;

import org.apache.log4j.Logger;

class PortUtils
{

    private static Logger logger = Logger.getLogger(PortUtils.class);

    /**
     * Return true if a port is available; false otherwise.
     */
    public boolean isPortAvailable(String address, int port)
    {
    	logger.info("isPortAvailable(" + address + "," + port + ") >>>");
        boolean isAvailable = false;
        try
        {
        	// Reaching close means something accepted the connection; any exception, such as
        	// refused, unknown host or unreachable, counts as available.
        	Socket socket = new Socket(address,port);
            socket.close();
            isAvailable = false;
        }
        catch (Exception e)
        {
            isAvailable = true;
            logger.info(e.getMessage());
        }
    	logger.info("isAvailable=" + isAvailable);
    	logger.info("isPortAvailable() <<<");
        return isAvailable;
    }

    /**
     * Wait for timeOutInSeconds for a port to open; timeout otherwise.
     * 
     * @param String
     *            address
     * @param int
     *            port
     * @param long
     *            timeOutInSeconds
     */
    public void waitForPortToOpen(String address, int port, long timeOutInSeconds)
    {
        boolean isServerRunning = false;
    	long initialTime = System.currentTimeMillis();
        // For a timeout of 30 starting at time t ms, the loop runs until t+30000, re-reading the
        // clock on each pass.
        long endTime = initialTime + (timeOutInSeconds * 1000);
        for (long currentTime = initialTime; currentTime < endTime; currentTime = System.currentTimeMillis())
        {
	        try
	        {
	            // Sleeping before each probe puts one second before the first check; an interrupt
	            // is swallowed by the catch and polling continues.
	            Thread.sleep(1000);
	            isServerRunning = !isPortAvailable(address,port);
	            if (isServerRunning)
	            {
	                break;
	            }
	            logger.info("Waiting for port (" + port + ") to open on address (" + address + ").");
	        }
	        catch (Exception thrown)
	        {
	            // Do nothing.
	        }
        }
        
		// Also reached with a timeout of zero or less: the loop never runs and the method throws
		// at once.
		if (!isServerRunning) {
			// timeout reached
			logger.info("Timeout reached before port opened. (" + address + ":" + port + ")");
			throw new IllegalStateException("Timeout reached before port opened. (" + address + ":" + port + ")");
		}
    }

    /**
     * Wait for timeOutInSeconds for a port to close; timeout otherwise.
     * 
     * @param String
     *            address
     * @param int
     *            port
     * @param int
     *            timeOutInSeconds
     */
    public void waitForPortToClose(String address, int port, int timeOutInSeconds)
    {
        boolean isServerRunning = false;
        // Counts attempts rather than elapsed time, so with slow connects the total wait can
        // exceed timeOutInSeconds.
        for (int retry = 0; retry < timeOutInSeconds; retry++)
        {
	        try
	        {
	            Thread.sleep(1000);
	            isServerRunning = !isPortAvailable(address,port);
	            if (!isServerRunning)
	            {
	                break;
	            }
	            logger.info("Waiting for port (" + port + ") to close on address (" + address + ").");
	        }
	        catch (Exception thrown)
	        {
	            // Do nothing.
	        }
        }
        
		// With a timeout of zero, no probe runs, the flag stays false and the method returns
		// without throwing.
		if (isServerRunning) {
			// timeout reached
			logger.info("Timeout reached before port closed. (" + address + ":" + port + ")");
			throw new IllegalStateException("Timeout reached before port closed. (" + address + ":" + port + ")");
		}
    }
}
