/*
 * Overrides the stub's platform calls to record each request in a synchronized list as its method
 * name and argument, for tests to read from their own thread while the game adds from the GL
 * thread. The player name and sign-in flag are volatile fields that tests set; signOut also clears
 * the name.
 */
package org.talverel.beaver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The platform as a platform layer would hand it in, recording what the game asks of it.
 */
class RecordingPlatform extends PlatformSpecificStub {
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	volatile String playerName;
	volatile boolean signedIn;

	@Override
	public void reportScore(long score) {
		calls.add("reportScore " + score);
	}

	@Override
	public void showLeaderboards(boolean attemptSigningIn) {
		calls.add("showLeaderboards " + attemptSigningIn);
	}

	@Override
	public void showAchievements(boolean attemptSigningIn) {
		calls.add("showAchievements " + attemptSigningIn);
	}

	@Override
	public void signOut() {
		calls.add("signOut");
		playerName = null;
	}

	@Override
	public String getPlayerName() {
		return playerName;
	}

	@Override
	public boolean isSignedIn() {
		return signedIn;
	}

	@Override
	public void gotoStoreListing() {
		calls.add("gotoStoreListing");
	}
}
