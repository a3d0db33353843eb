package krc.net.udt4;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The perfmon thread of one socket: logs its trace info every second while the socket lives and
 * the thread is not interrupted.
 */
class StatsRunnable implements Runnable {

    private static final Logger logger = Logger.getLogger(StatsRunnable.class.getName());

    final UdtSocket socket;

    StatsRunnable(UdtSocket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            UdtTraceInfo info = UDT.getTraceInfo(socket.id);
            if (info == null) {
                break;
            }
            logger.log(Level.INFO, String.format("UDT socket %s: %s", socket.id, info));
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }
}
