/* Stand-in for the MBean of a managed server's process, which can't be had here; GOPProcessControl invokes it. */
package managedserver;

/** The operations GOPProcessControl invokes, and whether the process runs. */
public interface ManagedProcessMBean {

    String start();

    String stop();

    boolean isRunning();
}
