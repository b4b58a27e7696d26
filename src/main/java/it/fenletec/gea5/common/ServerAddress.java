package it.fenletec.gea5.common;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Addresses of the company servers, taken from the activated device (AppContext.Dispositivo),
 * which gets them from the company's activation document. An FTP address may carry its account
 * as user info: "ftp://user:password@host:21/".
 */
public class ServerAddress {

    public static class Rest {
        /** The REST base address, ending with a slash. */
        public static String getServerAddress() {
            return AppContext.Dispositivo != null ? AppContext.Dispositivo.rest_server : null;
        }
    }

    public static class Ftp {
        /** The address without its account. */
        public static String getServerAddress() {
            return withoutUserInfo(address());
        }

        public static String getUser() {
            return userInfo(address(), 0);
        }

        private static String address() {
            return AppContext.Dispositivo != null ? AppContext.Dispositivo.ftp_server : null;
        }
    }

    public static class CrashReport {
        /** The address without its account. */
        public static String getServerAddress() {
            return withoutUserInfo(address());
        }

        public static String getUser() {
            return userInfo(address(), 0);
        }

        public static String getPassword() {
            return userInfo(address(), 1);
        }

        private static String address() {
            return AppContext.Dispositivo != null ? AppContext.Dispositivo.crash_report_server : null;
        }
    }

    public static class Update {
        /** May be null; may end with "update.json". */
        public static String getServerAddress() {
            return AppContext.Dispositivo != null ? AppContext.Dispositivo.update_server : null;
        }
    }

    /** The address with no "user:password@". */
    private static String withoutUserInfo(String address) {
        return address == null ? null : address.replaceFirst("//[^/]*@", "//");
    }

    /** Part 0 (user) or 1 (password) of the address's user info, or null. */
    private static String userInfo(String address, int part) {
        if (address == null)
            return null;
        try {
            String info = new URI(address).getUserInfo();
            if (info == null)
                return null;
            String[] parts = info.split(":", 2);
            return parts.length > part ? parts[part] : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
