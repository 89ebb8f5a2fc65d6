/*
 * Implements every platform service as a no-op. The getters return neutral values: no player name,
 * a zero ad size, a pixel scale of 1 and a signed-out state. Screens using it therefore lay out on
 * the full screen height.
 */
package org.talverel.beaver;

public class PlatformSpecificStub implements PlatformSpecific {
	
	public PlatformSpecificStub() {
	}
	
	@Override
	public void showAd() {
	}

	@Override
	public void reportScore(long score) {
	}

	@Override
	public void showLeaderboards(boolean attemptSigningIn) {
	}
	
	@Override
	public void showAchievements(boolean attemptSigningIn) {
	}

	@Override
	public void signOut() {
	}

	@Override
	public String getPlayerName() {
		// Callers of this stub receive null for the player name.
		return null;
	}

	@Override
	public int getAdHeight(int screenWidth) {
		// A zero height leaves the whole screen height to the menu layout.
		return 0;
	}

	@Override
	public int getAdWidth() {
		return 0;
	}

	@Override
	public float getPixelScale() {
		return 1;
	}

	@Override
	public boolean isSignedIn() {
		// Always signed out.
		return false;
	}

	@Override
	public String getVersionString() {
		return "FIXME";
	}

	@Override
	public void analyticsSendView(String s) {
	}

	@Override
	public void analyticsSendTiming(String category, long interval,	String name, String label) {
	}

	@Override
	public void analyticsSendEvent(String category, String action,	String label, Long value) {
	}

	@Override
	public void gotoStoreListing() {	
	}

	@Override
	public void unlockAchievement(int achievement) {
	}

	@Override
	public void incrementAchievement(int achievement, int howMuch) {
	}

	@Override
	public void revealAchievement(int achievement) {
	}

}
