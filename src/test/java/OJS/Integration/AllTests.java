package OJS.Integration;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Collects the integration test classes into one JUnit suite, run in the order added.
 */
public class AllTests extends TestSuite {

    public AllTests() {
        super();
      addTestSuite(OJS.Integration.JamClientTest.class);
    }

    public static Test suite() {
        return new AllTests();
    }

}
