/*
 * Keeps a trace mask for each event category and a single output stream, both filled from
 * trace.conf properties files when the class is loaded. The static initializer reads the file
 * under the nete.ps.root directory and then the one under nete.wa.root, so settings from the
 * second file overwrite those of the first. Callers test isEnabled before building a message and
 * then call log, which tests again and passes the text to the synchronized write. Until a settings
 * file sets a level, every mask is zero and nothing is traced.
 */
package com.talbevel.trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 *  Trace library
 */
public class SmTrace
{
    /**
     * When this is 1 it takes precedence over the file log; the file log is opened only when
     * console logging is not enabled.
     */
    private static final String ENABLECONSOLELOG                = "nete.enableConsoleLog";
    private static final String ENABLEFILELOG                   = "nete.enableFileLog";
    private static final String LOGFILE                         = "nete.logFile";

    /**
     * Each level key sets one slot of categoryTraceMasks: value 1 keeps only the error and warning
     * bits of that category, value 2 enables all of the low 24 bits, and any other value or a
     * missing key turns the category off.
     */
    private static final String CONAPI_LOGLEVEL                 = "nete.conapi.logLevel";    
    private static final String CONAPI_IPC_LOGLEVEL             = "nete.conapi.ipc.logLevel";
    private static final String CONAPI_TCPIP_LOGLEVEL           = "nete.conapi.tcpip.logLevel";

    /**
     * The key-to-slot mapping is fixed in loadSetting: TCP/IP uses 0, IPC 1, the connection API 2,
     * then the agent key 3 up to the client API key 9, in the order these keys are listed.
     */
    private static final String SMMON_AGENTLOGLEVEL             = "nete.mon.agentLogLevel";
    private static final String SMMON_MONITORLOGLEVEL           = "nete.mon.monitorLogLevel";
    private static final String SMMON_MONITORDBLOGLEVEL         = "nete.mon.monitorDbLogLevel";
    private static final String SMMON_MONITORCHANNELLOGLEVEL    = "nete.mon.monitorChannelLogLevel";
    private static final String SMMON_MONITORCHANNELTRLOGLEVEL  = "nete.mon.monitorChannelTrLogLevel";
    private static final String SMMON_MONITORINGAPILOGLEVEL     = "nete.mon.monitoringApiLogLevel";
    private static final String SMMON_MONITORCLIENTAPILOGLEVEL  = "nete.mon.monitorClientApiLogLevel";
    
    //
    // Data members
    //
    private static int[] categoryTraceMasks = new int[EventID.categories.length];
    /**
     * Null until a settings file enables console or file output; while it is null, write prints
     * nothing and loadSetting leaves the masks at their current values.
     */
    private static PrintStream pstream;
    static Date startDate;
    /**
     * DateFormat is not thread-safe, and it is used only inside the synchronized write.
     */
    static DateFormat formatter;
    
    static
    {
        String settingsPath;
        String waRoot;
        String psRoot;
        boolean loaded;
        boolean rootFound = false;
        boolean settingsLoaded = false;

        // Load from ps first
        psRoot = System.getProperty("nete.ps.root");
        // The ps root file is loaded first, so when a wa root file is also present it has the last
        // word on masks and output stream.
        if (psRoot != null)
        {
            rootFound = true;
            settingsPath = psRoot + File.separatorChar + "config" + File.separatorChar + "trace.conf";
            loaded = loadSetting(settingsPath);
            // Records whether any file loaded, so the warning below prints only when none did.
            settingsLoaded |= loaded;
            if (!loaded)
                System.out.println("Trace: failed to load trace settings from "+settingsPath);
        }

        // Then try the wa root
        waRoot = System.getProperty("nete.wa.root");
        if (waRoot != null)
        {
            rootFound = true;
            settingsPath = waRoot + File.separatorChar + "config" + File.separatorChar + "trace.conf";
            loaded = loadSetting(settingsPath);
            settingsLoaded |= loaded;
            if (!loaded)
                System.out.println("Trace: failed to load trace settings from "+settingsPath);
        }

        // Inform in case both roots are not defined
        if (!rootFound)
            System.out.println("Trace: at least on of nete.ps.root or nete.wa.root has to be defined.");

        // Print a warning message in case nothing has been loaded
        if (!settingsLoaded)
            System.out.println("Trace: failed to load trace settings.");

        startDate = new Date();
        // Short date with a medium-length time in the default locale, placed at the start of every
        // trace line.
        formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    }

    /**
     * Returns false on any exception, such as a missing settings file or a log file that cannot be
     * opened; a failed log-file open leaves the previous stream and masks in place.
     */
    private static boolean loadSetting(String path)
    {
        boolean success = true;

        try
        {
            Properties p = new Properties();
            try (FileInputStream fis = new FileInputStream(path))
            {
                p.load(fis);
            }
            // A log file opened by an earlier settings file is closed once another stream replaces it.
            PrintStream previous = pstream;
            // A file that enables neither output leaves pstream unchanged, so a stream opened by
            // an earlier file goes on being used with this file's levels.
            if (p.getProperty(ENABLECONSOLELOG, "0").equals("1"))
            {
                pstream = System.out;
            }
            else if (p.getProperty(ENABLEFILELOG, "0").equals("1"))
            {
                String fileName = p.getProperty(LOGFILE, "");
                pstream = new PrintStream(new FileOutputStream(fileName));
            }
            // Only a stream that has actually been replaced is closed, and System.out is never
            // closed.
            if (previous != null && previous != pstream && previous != System.out)
                previous.close();

            // Masks are indexed by event category
            if (pstream != null)
            {
                // Example: with the connection API level set to "2", slot 2 becomes 0x00FFFFFF, so
                // any event in that category with non-zero low 24 bits passes isEnabled; with "1",
                // only the bits shared with the ERR and WRN IDs remain.
                String ll = p.getProperty(CONAPI_LOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[2] = (EventID.TR_CONAPI_ERR | EventID.TR_CONAPI_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[2] = 0x00FFFFFF;
                else
                    categoryTraceMasks[2] = 0;

                ll = p.getProperty(CONAPI_IPC_LOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[1] = (EventID.TR_IPCPR_ERR | EventID.TR_IPCPR_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[1] = 0x00FFFFFF;
                else
                    categoryTraceMasks[1] = 0;

                ll = p.getProperty(CONAPI_TCPIP_LOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[0] = (EventID.TR_TCPIPTR_ERR | EventID.TR_TCPIPTR_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[0] = 0x00FFFFFF;
                else
                    categoryTraceMasks[0] = 0;

                ll = p.getProperty(SMMON_AGENTLOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[3] = (EventID.TR_MONAGN_ERR | EventID.TR_MONAGN_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[3] = 0x00FFFFFF;
                else
                    categoryTraceMasks[3] = 0;

                ll = p.getProperty(SMMON_MONITORLOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[4] = (EventID.TR_MON_ERR | EventID.TR_MON_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[4] = 0x00FFFFFF;
                else
                    categoryTraceMasks[4] = 0;

                ll = p.getProperty(SMMON_MONITORDBLOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[5] = (EventID.TR_MONDB_ERR | EventID.TR_MONDB_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[5] = 0x00FFFFFF;
                else
                    categoryTraceMasks[5] = 0;

                ll = p.getProperty(SMMON_MONITORCHANNELLOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[6] = (EventID.TR_MONC_ERR | EventID.TR_MONC_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[6] = 0x00FFFFFF;
                else
                    categoryTraceMasks[6] = 0;

                ll = p.getProperty(SMMON_MONITORCHANNELTRLOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[7] = (EventID.TR_MONCTR_ERR | EventID.TR_MONCTR_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[7] = 0x00FFFFFF;
                else
                    categoryTraceMasks[7] = 0;

                ll = p.getProperty(SMMON_MONITORINGAPILOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[8] = (EventID.TR_MONAPI_ERR | EventID.TR_MONAPI_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[8] = 0x00FFFFFF;
                else
                    categoryTraceMasks[8] = 0;

                ll = p.getProperty(SMMON_MONITORCLIENTAPILOGLEVEL, "0");
                if (ll.equals("1"))
                    categoryTraceMasks[9] = (EventID.TR_MONCLIENTAPI_ERR | EventID.TR_MONCLIENTAPI_WRN) & 0x00FFFFFF;
                else
                if (ll.equals("2"))
                    categoryTraceMasks[9] = 0x00FFFFFF;
                else
                    categoryTraceMasks[9] = 0;
            }
        }
        catch (Exception ex)
        {
            // The static initializer reacts to false by printing a message that names the path.
            success = false;
        }

        return success;
    }

    /** Tests if tracing is enabled for the specified event ID */
    public static boolean isEnabled(int event)
    {
        try
        {
            // The event's category index picks a mask, and the event's low 24 bits are tested
            // against it; an event that shares no bit with its mask, or whose mask is zero, is
            // disabled.
            return (categoryTraceMasks[EventID.getCategory(event)] & (event & 0x00FFFFFF)) != 0;
        }
        catch (Exception ex)
        {
            // An index outside categoryTraceMasks, or any other error in the lookup, reports the
            // event as disabled instead of throwing.
            return false;
        }
    }

    /** Write the trace */
    private static synchronized void write(int event, Object details)
    {
        // Nothing is written while no output stream is configured.
        if (pstream != null)
        {
            String category = EventID.categories[EventID.getCategory(event)];
            StringBuffer traceBuffer = new StringBuffer();
            traceBuffer.append(formatter.format(new Date()));
            // Line format: date and time, thread name, category name in parentheses, then the
            // details after '>', ending with CRLF.
            traceBuffer.append(" ").append(Thread.currentThread().getName());
            traceBuffer.append(" (").append(category);
            // details must not be null, since its toString() is called here.
            traceBuffer.append(") > ").append(details.toString());
            traceBuffer.append("\r\n");
            // The whole line is printed in one call inside this synchronized method, so lines from
            // different threads do not interleave.
            pstream.print(traceBuffer.toString());
        }
    }
    
    /** Writes the trace if tracing is enabled for the event */
    public static final void log(int event, Object details)
    {
        // Checks the mask again, so a caller that already tested isEnabled does the lookup twice
        // and gets the same answer.
        if (isEnabled(event))
            write(event, details);
    }
}

//com.talbevel.trace.SmTrace
