package it.fenletec.gea5.logger;

import com.google.gson.annotations.Expose;

/**
 * Body sent to the log service: the action done, the build number and the terminal.
 */
public class LoggerVersionApp {

    @Expose public String action_type;
    @Expose public String build_version;
    @Expose public String terminale;

    public LoggerVersionApp(String actionType, String buildVersion, String terminale) {
        this.action_type = actionType;
        this.build_version = buildVersion;
        this.terminale = terminale;
    }
}
