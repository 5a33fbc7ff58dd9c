/**
 * Polls every 100 ms while ConnectionBootstrap.running is set and, once the time since startTime
 * passes timeoutMillis, either reruns the method-0 check, advances to the next method in
 * attemptOrder, or reports failure code 100 after the third method. It returns after handing off
 * to another attempt, so any further timing depends on that attempt starting its own watchdog.
 */
public final class ConnectionTimeoutWatchdog extends Thread
{
    ConnectionTimeoutWatchdog()
    {
    }

    public final void run ()
    {
        while ( ConnectionBootstrap.running )
        {
            try
            {
                Thread.sleep(100);
            }
            catch ( final Exception e )
            {
            }
            // Elapsed time is measured from startTime, which only startProxyCheck resets.
            if ( System.currentTimeMillis() - ConnectionBootstrap.startTime > ConnectionBootstrap.timeoutMillis )
            {
                ConnectionBootstrap.timedOut = true;
                if ( ConnectionBootstrap.attemptIndex < 2 )
                {
                    // Method 0 is rerun in place, without advancing attemptIndex, while
                    // fallbackAttempts is below 3; the rerun starts its own watchdog only if its
                    // proxy check passes.
                    if ( ConnectionBootstrap.attemptOrder[ConnectionBootstrap.attemptIndex] == 0 && ConnectionBootstrap.fallbackAttempts < 3 )
                    {
                        ConnectionBootstrap.runAttempt(0);
                        return;
                    }
                    else
                    {
                        // The index moves to the next method; fetch attempts do not reset
                        // startTime or start a watchdog.
                        ConnectionBootstrap.attemptIndex++;
                        ConnectionBootstrap.runAttempt(ConnectionBootstrap.attemptOrder[ConnectionBootstrap.attemptIndex]);
                        return;
                    }
                }
                // Reached once index 2 has timed out; clearing running also ends this loop.
                ConnectionBootstrap.showNetworkResult(100);
                ConnectionBootstrap.running = false;
            }
        }
    }


}
