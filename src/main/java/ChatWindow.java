//   Flag for the chat overlay; while it is visible TileGrid leaves out the exp bar.

public final class ChatWindow {
    /**
     * Static, so one flag serves the whole game; it starts false.
     */
    public static boolean visible;
}
