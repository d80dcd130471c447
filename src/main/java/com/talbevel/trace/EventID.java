/*
 * Packs each trace event into one int, with the category number above the low 24 bits and one kind
 * bit below, so the events of one category differ only in that bit. getCategory recovers the
 * number, which indexes categories. For example, TR_IPCPR_SEND is 1 << 24 | 0x08, which is
 * 0x01000008; its category 1 picks "IPCPR".
 */
package com.talbevel.trace;

/**
 *  Trace event identifiers. The category sits above the low 24 bits and indexes both categories
 *  and SmTrace's masks; each kind of event (error, warning, connection, send, receive, close) owns
 *  one of the low bits.
 */
public class EventID
{
    /**
     * The order is the numbering: category n is categories[n], so a new name must sit at the index
     * that its constants shift in.
     */
    public static final String[] categories = {
        "TCPIPTR", "IPCPR", "CONAPI", "MONAGN", "MON", "MONDB", "MONC", "MONCTR", "MONAPI", "MONCLIENTAPI"
    };

    /**
     * Each kind is a single distinct bit, so several kinds can be or-ed into one mask.
     */
    private static final int ERR    = 0x01;
    private static final int WRN    = 0x02;
    private static final int CON    = 0x04;
    private static final int SEND   = 0x08;
    private static final int RCV    = 0x10;
    private static final int CLOSE  = 0x20;

    // category 0: TCP/IP transport
    public static final int TR_TCPIPTR_ERR          = (0 << 24) | ERR;
    public static final int TR_TCPIPTR_WRN          = (0 << 24) | WRN;
    public static final int TR_TCPIPTR_CON          = (0 << 24) | CON;
    public static final int TR_TCPIPTR_SEND         = (0 << 24) | SEND;
    public static final int TR_TCPIPTR_RCV          = (0 << 24) | RCV;
    public static final int TR_TCPIPTR_CLOSE        = (0 << 24) | CLOSE;

    // category 1: IPC provider
    public static final int TR_IPCPR_ERR            = (1 << 24) | ERR;
    public static final int TR_IPCPR_WRN            = (1 << 24) | WRN;
    public static final int TR_IPCPR_CON            = (1 << 24) | CON;
    public static final int TR_IPCPR_SEND           = (1 << 24) | SEND;
    public static final int TR_IPCPR_RCV            = (1 << 24) | RCV;
    public static final int TR_IPCPR_CLOSE          = (1 << 24) | CLOSE;

    // category 2: channel API
    public static final int TR_CONAPI_ERR           = (2 << 24) | ERR;
    public static final int TR_CONAPI_WRN           = (2 << 24) | WRN;
    public static final int TR_CONAPI_CON           = (2 << 24) | CON;
    public static final int TR_CONAPI_SEND          = (2 << 24) | SEND;
    public static final int TR_CONAPI_RCV           = (2 << 24) | RCV;
    public static final int TR_CONAPI_CLOSE         = (2 << 24) | CLOSE;

    // categories 3 to 9: monitoring
    public static final int TR_MONAGN_ERR           = (3 << 24) | ERR;
    public static final int TR_MONAGN_WRN           = (3 << 24) | WRN;
    public static final int TR_MON_ERR              = (4 << 24) | ERR;
    public static final int TR_MON_WRN              = (4 << 24) | WRN;
    public static final int TR_MONDB_ERR            = (5 << 24) | ERR;
    public static final int TR_MONDB_WRN            = (5 << 24) | WRN;
    public static final int TR_MONC_ERR             = (6 << 24) | ERR;
    public static final int TR_MONC_WRN             = (6 << 24) | WRN;
    public static final int TR_MONCTR_ERR           = (7 << 24) | ERR;
    public static final int TR_MONCTR_WRN           = (7 << 24) | WRN;
    public static final int TR_MONAPI_ERR           = (8 << 24) | ERR;
    public static final int TR_MONAPI_WRN           = (8 << 24) | WRN;
    public static final int TR_MONCLIENTAPI_ERR     = (9 << 24) | ERR;
    public static final int TR_MONCLIENTAPI_WRN     = (9 << 24) | WRN;

    /** Returns the category of the event, the index into categories */
    public static int getCategory(int event)
    {
        // The unsigned shift keeps the result between 0 and 255 for any int, so a set top bit
        // never gives a negative index.
        return event >>> 24;
    }
}

//com.talbevel.trace.EventID
