package ar.com.na8.fandanz;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the job tests: each runs in a fresh app process under Robolectric, with the game server stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	@Before
	public void freshProcess() {
		AppHost.freshProcess();
		GameServerStandIn.ensureRunning();
	}

	@After
	public void endBackgroundWork() {
		AppHost.endBackgroundWork();
	}
}
