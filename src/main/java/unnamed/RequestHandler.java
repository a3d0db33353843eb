/*
 * Called by ConnectionTask once per parsed request; an implementation writes the whole reply,
 * status line and headers included, to the response stream.
 */
package unnamed;

import java.io.IOException;

public interface RequestHandler
{
    void handle(HttpRequest req, HttpResponse res) throws IOException;
}
