package it.fenletec.gea5.common;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * FTP clients for the servers named in the device's data.
 */
public class FTPHelper {

    /**
     * A client connected and logged in to the crash report server ("ftp://user:password@host:port/dir"),
     * in passive binary mode, in the address's directory.
     */
    public static FTPClient getFTPCrashReportClient() throws IOException {
        String address = ServerAddress.CrashReport.getServerAddress();
        if (address == null)
            throw new IOException("Crash report server not set");
        URI uri;
        try {
            uri = new URI(address);
        } catch (URISyntaxException e) {
            throw new IOException("Crash report server not valid: " + address, e);
        }

        FTPClient client = new FTPClient();
        client.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            client.disconnect();
            throw new IOException("FTP server refused connection: " + client.getReplyString());
        }
        if (!client.login(ServerAddress.CrashReport.getUser(), ServerAddress.CrashReport.getPassword())) {
            client.disconnect();
            throw new IOException("FTP login failed: " + client.getReplyString());
        }
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        if (uri.getPath() != null && uri.getPath().length() > 1)
            client.changeWorkingDirectory(uri.getPath());
        return client;
    }
}
