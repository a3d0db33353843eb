/*
 * Holds one parsed request line and its headers as RequestListener fills them in. Header lookup
 * uses the exact, case-sensitive name that was stored.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest
{
    private String requestLine;
    Map headers = new HashMap();

    public HttpRequest(){}

    public String getRequestLine() {
        return requestLine;
    }

    public void setRequestLine(String requestLine) {
        this.requestLine = requestLine;
    }

    public String getHeader(String name) {
        return (String)headers.get(name);
    }
}
