// Stand-in for the NTLM single sign-on filter service (a sign-in service, not rebuilt): with no
// domain controller to ask, it signs nobody in; every request it is given fails, so the caller
// falls back to the form login.
package jespa.http;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class HttpSecurityService {

    public void init(Map properties) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        throw new ServletException("NTLM sign-in is not available");
    }
}
