package OJS.Integration;

import javax.swing.JButton;
import javax.swing.JFrame;

import junit.extensions.jfcunit.finder.NamedComponentFinder;
import junit.framework.TestCase;

public class JamClientTest extends TestCase
{
    private JamClient jam;
    
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // The constructor opens the Welcome window, so each test starts with that frame on screen.
        jam = new JamClient();
    }
    
    @Override
    protected void tearDown() throws Exception
    {
        super.tearDown();
    }
    
    public void testWelcomeExists()
    {
        NamedComponentFinder finder =
            new NamedComponentFinder(JFrame.class, "welcome");
        
        
        JButton b =
            (JButton) finder.find(jfr.Exit.Application.getLastFrame(), 0);
                assertNotNull("Welcome button found", b);
    }
}
