import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Runs last (see AllTests): the Exit command ends the MIDlet.
 */
public class ExitTest extends Phone {
	@Test
	public void exitStopsTheWorker() throws Exception {
		fresh();
		LispTask worker = LispTask.instance;
		command("Exit");
		worker.join(5000);
		assertTrue(worker.stop);
		assertFalse(worker.isAlive());
	}
}
