/*
 * Points the trace configuration at trace-console and captures System.out while three events are
 * logged. It then checks that only the CONAPI warning reached the console, and how isEnabled
 * answers for each category's level.
 */
package com.talbevel.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * src/test/resources/trace-console: console and file both on, conapi at level 1, ipc at 2, tcpip
 * at 3.
 */
public class SmTraceTest
{
    @Test
    public void consoleComesFirstAndEachCategoryTracesByItsLevel()
    {
	System.setProperty("nete.ps.root", "src/test/resources/trace-console");
	ByteArrayOutputStream console = new ByteArrayOutputStream();
	PrintStream out = System.out;
	System.setOut(new PrintStream(console, true));
	try
	{
	    SmTrace.log(EventID.TR_CONAPI_WRN, "warned");
	    SmTrace.log(EventID.TR_CONAPI_CON, "connected");
	    SmTrace.log(EventID.TR_TCPIPTR_ERR, "failed");
	}
	finally
	{
	    // Restored in finally, so a failing log call still leaves later tests with the real
	    // console.
	    System.setOut(out);
	}
	// matches needs the whole output to be this single line, so "connected" (CONAPI at level 1)
	// and "failed" (TCPIP at level 3) must both have been dropped.
	assertTrue(console.toString().matches(".+ " + Thread.currentThread().getName() + " \\(CONAPI\\) > warned\r\n"));
	assertFalse(new File("target/trace-console-not-written.log").exists());

	// level 1: errors and warnings
	assertTrue(SmTrace.isEnabled(EventID.TR_CONAPI_ERR));
	assertFalse(SmTrace.isEnabled(EventID.TR_CONAPI_CLOSE));
	// level 2: everything
	assertTrue(SmTrace.isEnabled(EventID.TR_IPCPR_CON));
	assertTrue(SmTrace.isEnabled(EventID.TR_IPCPR_RCV));
	// any other level: nothing
	assertFalse(SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR));
	assertFalse(SmTrace.isEnabled(EventID.TR_MON_ERR));
    }
}
