import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The client's connection to the game server (Game.networkThread). It connects to the first host
 * ("host:port") of the "newproxy" section that Game.parseSection filled into Game.hostNames, sends
 * Game.commandQueue and fills Game.messageQueue. Every connection type (Game.connectionType) uses
 * the socket: types 1 and 2 only name how the network test reached the server list over HTTP, and
 * the code shows no HTTP game traffic.
 *
 * Framing (all lengths big-endian):
 *   client to server: u32 length, then that many UTF-8 bytes. The first frame names the server the
 *     tunnel leads to (Game.proxyAddress, such as "d20f#3"; "" when none). Each later frame is one
 *     commandQueue element; its '\n'-separated lines are single commands.
 *   server to client: u8 kind, u32 length, then the payload:
 *     'T' UTF-8 text, one message                    -> messageQueue as a String
 *     'B' one scene packet, as TileGrid reads it     -> messageQueue as a byte[]
 *     'S' u16 id, then the .spt bytes                -> ScriptRunner.cacheAvatar ("#ch 60 s<id>")
 *     'I' u16 id, then the .img bytes                -> ScriptRunner.cacheImageSet ("#ch 60 i<id>")
 *     'M' u8 n, n-byte UTF-8 file name, the map bytes -> Game.downloadedMapName, Game.downloadedMapData
 *                                                        ("#map 60 <file>")
 */
public final class TunnelSession extends Thread {

    private final String target;
    /** Started during the network test: only such a session counts fallbackAttempts and obeys timedOut. */
    private final boolean test;
    private StreamConnection link;
    private DataInputStream in;
    private DataOutputStream out;
    private volatile boolean heard;
    private volatile boolean closed;

    public TunnelSession() {
        // The target is read once. A later change to proxyAddress does not change this session's
        // first frame.
        target = Game.proxyAddress == null ? "" : Game.proxyAddress;
        // The test role is fixed at creation, so this session still obeys timedOut after the test
        // has ended.
        test = ConnectionBootstrap.running;
        // The newest session is the only one: an older one sees this and ends.
        Game.networkThread = this;
    }

    private boolean alive() {
        // Both loops stop on any of four conditions: close() ran, a newer session took over, the
        // game stopped, or this session's network test timed out.
        return !closed && Game.networkThread == this && !Game.stopped && !(test && ConnectionBootstrap.timedOut);
    }

    public void run() {
        try {
            if (Game.hostNames == null || Game.hostNames.length == 0) {
                // No section was chosen (no '#' in proxyAddress): the first section of "newproxy".
                String proxies = (String) Game.savedData.get("newproxy", Game.frameCounter);
                // The section name is the saved list's text before its first '_'.
                Game.parseSection(proxies, proxies.substring(0, proxies.indexOf('_')));
            }
            // Only the first host is tried. A failed open goes to the catch and then close().
            link = (StreamConnection) Connector.open("socket://" + Game.hostNames[0]);
            in = link.openDataInputStream();
            out = link.openDataOutputStream();
            Game.input.connected = true;
            // Reading runs on its own thread, so a blocked read never holds up sending.
            new Thread() {
                public void run() {
                    receive();
                }
            }.start();
            // The target frame always goes first, before any queued command.
            write(target);
            while (alive()) {
                if (Game.commandQueue.size() == 0) {
                    // The queue is polled every 20 ms because nothing signals when a command
                    // arrives.
                    Thread.sleep(20);
                    continue;
                }
                Object command = Game.commandQueue.elementAt(0);
                // The command is peeked, not taken, so a write that throws leaves it at the head
                // of the queue.
                write((String) command);
                // Removed only once written, so a failed network test leaves the login record queued.
                if (Game.networkThread == this) Game.commandQueue.removeElement(command);
            }
        } catch (Exception e) {
            System.out.println("TunnelSession: " + e);
        }
        close();
    }

    private void write(String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private void receive() {
        try {
            while (alive()) {
                int kind = in.readUnsignedByte();
                // The whole payload is read before dispatch, so a frame of an unknown kind is
                // skipped and the stream stays in step.
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                // A frame that arrives after this session was replaced is dropped, not posted.
                if (Game.networkThread != this) break;
                // The first frame heard on a test session clears the failure count, since that
                // attempt reached the server.
                if (!heard && test) ConnectionBootstrap.fallbackAttempts = 0;
                heard = true;
                if (kind == 'T') {
                    Game.messageQueue.addElement(new String(payload, "UTF-8"));
                } else if (kind == 'B') {
                    Game.messageQueue.addElement(payload);
                } else if (kind == 'S' || kind == 'I') {
                    // The id is a big-endian u16 stored in a short, so ids from 0x8000 upward come
                    // out negative.
                    short id = (short) (((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
                    byte[] data = new byte[payload.length - 2];
                    System.arraycopy(payload, 2, data, 0, data.length);
                    if (kind == 'S') ScriptRunner.cacheAvatar(id, data);
                    else ScriptRunner.cacheImageSet(id, data);
                } else if (kind == 'M') {
                    int n = payload[0] & 0xFF;
                    // For example, n = 5 and a 105-byte payload give 99 map bytes, starting at
                    // offset 6.
                    byte[] data = new byte[payload.length - 1 - n];
                    System.arraycopy(payload, 1 + n, data, 0, data.length);
                    // The key first: TileGrid waits until both are set.
                    Game.downloadedMapName = new String(payload, 1, n, "UTF-8");
                    Game.downloadedMapData = data;
                }
            }
        } catch (Exception e) {
            // end of stream or closed by close()
        }
        close();
    }

    /**
     * Both threads call close(). The lock and closed make only the first call do the work, so a
     * failed attempt is counted once.
     */
    private synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            // Streams too: on a phone, closing the connection alone leaves a blocked read waiting.
            if (in != null) in.close();
            if (out != null) out.close();
            if (link != null) link.close();
        } catch (Exception e) {
        }
        // A network-test session that never heard the server counts as one failed attempt.
        if (test && !heard) ConnectionBootstrap.fallbackAttempts++;
        // Only the current session clears the shared state, so a replaced session leaves its
        // successor's state untouched.
        if (Game.networkThread == this) {
            Game.networkThread = null;
            Game.input.connected = false;
            // A test session leaves statusTimer to the network test.
            if (!test) Game.statusTimer = -1;
        }
    }
}
