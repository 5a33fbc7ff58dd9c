import java.util.Vector;

//   Per-login session state (Game.sessionState): transition lock, pending list, in-flight downloads.

public final class GameSession {
    /** 1 keeps the current screen transition (MysteryShopScreen ignores new ones). */
    public int lockMode;
    /** While not empty, the loading screen shows no tips. */
    public Vector pendingList = new Vector();

    /**
     * Called by Game.submitLogin: forgets the sprite and image-set requests still in flight, so
     * a request lost with the old connection is sent again.
     */
    public void reset() {
        // Both sets are static in ScriptRunner, so clearing them drops every pending request,
        // whichever object started it.
        ScriptRunner.requestedAvatarIds.clear();
        ScriptRunner.requestedImageSetIds.clear();
    }
}
