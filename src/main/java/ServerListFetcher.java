import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The network test's HTTP attempts: GETs the server list from each URL in turn with ua as the
 * User-Agent, and posts every non-empty line of the first answer to Game.messageQueue (the server
 * sends "<cache>key:value" lines and "<r>finish_getua"). On an error, or when timeoutMillis pass
 * first, it posts "<jump>timeout" instead. Both attempt types fetch alike; ConnectionBootstrap
 * records which one succeeded. Starts its own thread, as its caller keeps no reference.
 */
public final class ServerListFetcher extends Thread {

    private final Vector urls;
    private final String ua;
    private boolean done;

    public ServerListFetcher(Vector urls, String ua, int type, final int timeoutMillis) {
        this.urls = urls;
        this.ua = ua;
        // The fields are assigned before start(), so run() already sees urls and ua.
        start();
        // The watchdog does not stop the fetch. It only calls finish(null), which does nothing if
        // an answer was already posted.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(timeoutMillis);
                } catch (InterruptedException e) {
                }
                finish(null);
            }
        }.start();
    }

    public void run() {
        for (int i = 0; i < urls.size(); i++) {
            HttpConnection http = null;
            try {
                http = (HttpConnection) Connector.open((String) urls.elementAt(i));
                http.setRequestMethod(HttpConnection.GET);
                http.setRequestProperty("User-Agent", ua);
                if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                    InputStream in = http.openInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    int b;
                    while ((b = in.read()) != -1) body.write(b);
                    in.close();
                    // The split is on '\n' alone. finish strips one trailing '\r' per line, so
                    // CRLF answers give the same lines.
                    finish(StringUtil.split(new String(body.toByteArray(), "UTF-8"), "\n"));
                    return;
                }
            } catch (Exception e) {
                System.out.println("ServerListFetcher: " + e);
            } finally {
                try {
                    if (http != null) http.close();
                } catch (Exception e) {
                }
            }
        }
        // When every URL failed or answered other than 200, the timeout is posted now rather than
        // when the watchdog fires.
        finish(null);
    }

    /** Posts the answer's lines, or "<jump>timeout" for null; only the first call counts. */
    private synchronized void finish(String[] lines) {
        // The fetch and the watchdog both end here. The lock and done let exactly one of them post
        // anything.
        if (done) return;
        done = true;
        if (lines == null) {
            Game.messageQueue.addElement("<jump>timeout");
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (line.length() > 0) Game.messageQueue.addElement(line);
        }
    }
}
