/*
 * Checks GOPProcessControl against a private MBean server, using requests from
 * AgentExample.gopRequest whose extraParams name the MBean. Expected messages are looked up in the
 * GOP message bundle: start answered "Started" and shutdown answered "Stopped" give exit code 0,
 * while any other string answer, any answer that is not a string, or a name that matches no MBean
 * gives 1.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.ResourceBundle;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import managedserver.ManagedProcess;
import oracle.sysman.fa.agent.pojo.gop.GOPProcessControl;

import org.junit.Test;

public class GOPProcessControlTest {

    /** A process whose start and stop give whatever answer the test sets. */
    public interface AnswerMBean {
        /**
         * A standard MBean interface must be named after its class with MBean appended, which is
         * why Answer implements AnswerMBean.
         */
        Object start();

        Object stop();
    }

    public static class Answer implements AnswerMBean {
        /**
         * Set directly by the tests; start and stop both return it.
         */
        private Object answer;

        public Object start() {
            return answer;
        }

        public Object stop() {
            return answer;
        }
    }

    /**
     * JUnit creates a new instance for each test, so every test registers on an empty server.
     */
    private final MBeanServer server = MBeanServerFactory.newMBeanServer();
    private final ResourceBundle messages = ResourceBundle.getBundle("oracle.sysman.fa.agent.pojo.rsc.GOP_FaAgentMsg");

    private void assertAnswer(String message, String exitCode, String actionId, String extraParams) {
        Map<String, String> result =
                new GOPProcessControl().handleRepoProcessControl(AgentExample.gopRequest(server, actionId, extraParams));
        assertEquals(messages.getString(message), result.get("respMessageStr"));
        assertEquals(exitCode, result.get("exitCode"));
    }

    @Test
    public void startAndShutdownInvokeTheMBean() throws Exception {
        ManagedProcess process = new ManagedProcess();
        server.registerMBean(process, new ObjectName(AgentExample.MANAGED_PROCESS));

        // extraParams separated by ";" and a name-only form both find the MBean registered with
        // ","; shutdown invokes stop.
        assertAnswer("SUCCESS_STARTED", "0", "start", "example:type=ManagedProcess;name=server1");
        assertTrue(process.isRunning());
        assertAnswer("SUCCESS_STOPPED", "0", "shutdown", "example:name=server1");
        assertFalse(process.isRunning());
    }

    @Test
    public void otherAnswersAreFailures() throws Exception {
        Answer process = new Answer();
        server.registerMBean(process, new ObjectName(AgentExample.MANAGED_PROCESS));

        // Each answer is the opposite of, or different from, what the action expects.
        process.answer = "Stopped";
        assertAnswer("FAILED_TO_START", "1", "start", "example:name=server1");
        process.answer = "Started";
        assertAnswer("FAILED_TO_STOP", "1", "shutdown", "example:name=server1");
        process.answer = Boolean.TRUE;
        assertAnswer("UNKNOWN_RESPONSE", "1", "start", "example:name=server1");
    }

    @Test
    public void aNameThatMatchesNoMBeanIsAFailure() {
        // Nothing is registered, so no MBean matches this name.
        assertAnswer("NULL_OBJECTNAME", "1", "start", "example:type=ManagedProcess;name=server9");
    }
}
