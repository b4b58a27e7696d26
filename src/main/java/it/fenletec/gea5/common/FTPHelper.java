package it.fenletec.gea5.common;

import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;

/**
 * FTP clients for the servers named in the device's data.
 */
public class FTPHelper {

    /**
     * A client connected and logged in to the crash report server, ready to store files.
     */
    public static FTPClient getFTPCrashReportClient() throws IOException {
        throw new UnsupportedOperationException("TODO Admin, maintenance and statistics");
    }
}
