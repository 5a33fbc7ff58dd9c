//   The line menu's "refresh line status" without an update server: shows the line list again.

public final class UpdateScreen {

    /** Rebuilds the line menu from MenuPanel2's line statuses; a null title gives the default. */
    public static void show(String title) {
        MenuPanel2.showLineMenu(title);
    }
}
