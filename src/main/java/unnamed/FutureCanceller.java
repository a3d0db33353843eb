/*
 * Close callback that cancels one worker's future with interruption, so the task serving a
 * connection is interrupted when its listener ends.
 */
package unnamed;

import java.util.concurrent.Future;

class FutureCanceller implements CloseCallback
{
	final AcceptLoop acceptLoop;
    final Future future;

    FutureCanceller(AcceptLoop acceptLoop, Future future) {
    	this.acceptLoop = acceptLoop;
        this.future = future;
    }

    @Override
    public void cancel() {
        future.cancel(true);
    }
}
