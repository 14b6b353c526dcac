/*
 * Part of the stand-in for a MongoDB server: a JUnit run listener (registered with surefire in
 * pom.xml) that starts StandInServer before the tests run and stops it when they are finished.
 */
package stubs;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		StandInServer.start();
	}

	@Override
	public void testRunFinished(Result result) {
		StandInServer.stop();
	}
}
