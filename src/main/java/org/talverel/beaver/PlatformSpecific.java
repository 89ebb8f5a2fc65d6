/*
 * Declares the services that each platform supplies to the shared game code: ads and their size,
 * leaderboards, achievements, sign-in state, analytics, the store listing and a pixel scale.
 * Screens call these through game.platform.
 */
package org.talverel.beaver;

public interface PlatformSpecific {
	public abstract void showAd();
	public abstract void reportScore(long score);
	/**
	 * MenuScreen passes false and SignInScreen passes true for attemptSigningIn.
	 */
	public abstract void showLeaderboards(boolean attemptSigningIn);
	public abstract void showAchievements(boolean attemptSigningIn);
	public abstract void signOut();
    public abstract String getPlayerName();    
    /**
     * Screens subtract the returned height from the layout area reserved for their buttons.
     */
    public abstract int getAdHeight(int screenWidth);
    public abstract int getAdWidth();
    public abstract float getPixelScale();
    
    public abstract boolean isSignedIn();
    public abstract String getVersionString();
    public abstract void analyticsSendView(String s);
    public abstract void analyticsSendTiming(String category, long interval, String name, String label);
    public abstract void analyticsSendEvent(String category, String action, String label, Long value);
    public abstract void gotoStoreListing();
    
    public abstract void unlockAchievement(int achievement);
    public abstract void incrementAchievement(int achievement, int howMuch);
    public abstract void revealAchievement(int achievement);
}
