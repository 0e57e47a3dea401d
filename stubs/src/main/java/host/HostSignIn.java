// Stand-in for the host (Jira): the sign-in of each request (HTTP Basic user name, or anonymous).
package host;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.ExecutingHttpRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs in the user a request names: the user name of its HTTP Basic credentials, which must be an
 * active user of the host's user table (the password is not checked); a request without
 * credentials is anonymous. The user is the logged-in user of {@link JiraAuthenticationContext}
 * and the request's remote user while the request is served, and the request is the
 * {@link ExecutingHttpRequest}. Credentials on the request itself count as the administrator's
 * re-authentication that WebSudo asks for.
 */
public class HostSignIn implements Filter {
    /** Request attribute set when the request carried credentials of a host user. */
    private static final String AUTHENTICATED = HostSignIn.class.getName() + ".authenticated";
    private final JiraAuthenticationContext authenticationContext;
    private final UserManager userManager;

    public HostSignIn(JiraAuthenticationContext authenticationContext, UserManager userManager) {
        this.authenticationContext = authenticationContext;
        this.userManager = userManager;
    }

    /** Whether the request has a WebSudo (re-authenticated administrator) session: its own credentials. */
    public static boolean hasWebSudoSession(HttpServletRequest request) {
        return Boolean.TRUE.equals(request.getAttribute(AUTHENTICATED));
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String userName = basicUserName(request.getHeader("Authorization"));
        ApplicationUser user = null;
        if (userName != null) {
            user = userManager.getUserByName(userName);
            if (user == null || !user.isActive()) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No active user " + userName);
                return;
            }
            request.setAttribute(AUTHENTICATED, Boolean.TRUE);
        }
        HttpServletRequest signedIn = user == null ? request : new SignedInRequest(request, user);
        authenticationContext.setLoggedInUser(user);
        ExecutingHttpRequest.set(signedIn, response);
        try {
            chain.doFilter(signedIn, response);
        } finally {
            ExecutingHttpRequest.set(null, null);
            authenticationContext.clearLoggedInUser();
        }
    }

    @Override
    public void destroy() {
    }

    /** The user name of HTTP Basic credentials, or null when there are none. */
    private static String basicUserName(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        String name = colon < 0 ? credentials : credentials.substring(0, colon);
        return name.isEmpty() ? null : name;
    }

    /** The request as its signed-in user makes it. */
    private static final class SignedInRequest extends HttpServletRequestWrapper {
        private final ApplicationUser user;

        SignedInRequest(HttpServletRequest request, ApplicationUser user) {
            super(request);
            this.user = user;
        }

        @Override
        public String getRemoteUser() {
            return user.getName();
        }

        @Override
        public Principal getUserPrincipal() {
            return user::getName;
        }
    }
}
