/*
 * Declares a test case with no tests, so it checks nothing.
 */
package OJS.Tests;

import junit.framework.TestCase;

public class MidiTest extends TestCase {
}
