// Stand-in for the NTLM sign-in request wrapper: a request with the security provider that
// signed it in.
package jespa.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpSecurityServletRequest extends HttpServletRequestWrapper {

    private final Object securityProvider;

    public HttpSecurityServletRequest(HttpServletRequest request, Object securityProvider) {
        super(request);
        this.securityProvider = securityProvider;
    }

    public Object getSecurityProvider() {
        return securityProvider;
    }
}
