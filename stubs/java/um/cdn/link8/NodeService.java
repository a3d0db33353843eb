package um.cdn.link8;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.NodeServiceStub;

/**
 * Plain stand-in for the CDN node service of package um.cdn.link8 (a test stand-in, not that
 * product): started and stopped on request, it resolves each stream URL to itself and remembers
 * what it was asked.
 */
public class NodeService extends Service {
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final NodeServiceStub binder = new NodeServiceStub() {
        @Override
        public void start() {
            calls.add("start");
        }

        @Override
        public void stop() {
            calls.add("stop");
        }

        @Override
        public String resolveUrl(String url) {
            calls.add("resolve " + url);
            return url;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
