package unnamed;

import java.util.concurrent.Future;

class FutureCanceller implements CloseCallback
{
	final AcceptLoop acceptLoop;
    final Future future;

    FutureCanceller(AcceptLoop blah, Future f) {
    	acceptLoop = blah;
        future = f;
    }

    @Override
    public void cancel() {
        future.cancel(true);
    }
}
