/* Stand-in for the MBean of a managed server's process, which can't be had here; GOPProcessControl invokes it. */
package managedserver;

/** Keeps whether the process runs; start and stop answer as the managed server does. */
public class ManagedProcess implements ManagedProcessMBean {

    private boolean running;

    public String start() {
        running = true;
        return "Started";
    }

    public String stop() {
        running = false;
        return "Stopped";
    }

    public boolean isRunning() {
        return running;
    }
}
