import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The MIDlet is started once for all tests; exit comes last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ JobsTest.class, RulesTest.class, ExitTest.class })
public class AllTests {
}
