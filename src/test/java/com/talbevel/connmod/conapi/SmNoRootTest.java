/*
 * Checks that with no root set, the default services still resolve and tracing stays off; the
 * console is captured to see what the trace loader prints.
 */
package com.talbevel.connmod.conapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbevel.trace.EventID;
import com.talbevel.trace.SmTrace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Neither nete.ps.root nor nete.wa.root is defined.
 */
public class SmNoRootTest
{
    @Test
    public void withoutRootsTheDefaultServicesStandAndNothingIsTraced()
    {
	ByteArrayOutputStream console = new ByteArrayOutputStream();
	PrintStream out = System.out;
	// Console output is captured here and restored in finally, even when an assertion fails.
	System.setOut(new PrintStream(console, true));
	try
	{
	    // Names match in any case, as the mixed spellings show.
	    assertEquals(44447, SmChannel.getProviderConf("Hosted Service").getServerPort());
	    assertEquals(44448, SmChannel.getProviderConf("affiliate service").getServerPort());
	    assertEquals(44449, SmChannel.getProviderConf("monitoring agent").getServerPort());
	    assertEquals(44450, SmChannel.getProviderConf("MONITOR").getServerPort());
	    SmTrace.log(EventID.TR_CONAPI_ERR, "not traced");
	}
	finally
	{
	    System.setOut(out);
	}
	// Tracing is off because its settings failed to load, so the log call above printed nothing.
	assertFalse(SmTrace.isEnabled(EventID.TR_CONAPI_ERR));
	assertTrue(console.toString().contains("Trace: failed to load trace settings."));
	assertFalse(console.toString().contains("not traced"));
    }
}
