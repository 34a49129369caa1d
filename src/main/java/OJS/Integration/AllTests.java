package OJS.Integration;

import junit.framework.TestSuite;

/**
 * Collects three integration test classes into one JUnit suite, run in the order added.
 */
public class AllTests extends TestSuite {

    public AllTests() {
        super();
      addTestSuite(OJS.Integration.AddFeesTest.class);
      addTestSuite(OJS.Integration.AddDeptTest.class);
      addTestSuite(OJS.Integration.AddUserTest.class);
    }

}
