/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent.logging;

/** Gives each class its log. */
public class LoggerFactory {

    public static Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }
}
