/*
 * Checks that, with the trace-file configuration, a CONAPI trace goes to
 * target/trace-file-test.log as one line ending in the thread name, "(CONAPI) > " and the text,
 * then CRLF.
 */
package com.talbevel.trace;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * src/test/resources/trace-file, from the wa root: file output, conapi at level 2.
 */
public class SmTraceFileTest
{
    @Test
    public void tracesGoToTheLogFile() throws Exception
    {
	System.setProperty("nete.wa.root", "src/test/resources/trace-file");
	File log = new File("target/trace-file-test.log");
	// Deleting the log first means the read sees only this run's line.
	log.delete();

	SmTrace.log(EventID.TR_CONAPI_SEND, "to the file");

	String text = new String(Files.readAllBytes(log.toPath()));
	assertTrue(text, text.matches(".+ " + Thread.currentThread().getName() + " \\(CONAPI\\) > to the file\r\n"));
    }
}
