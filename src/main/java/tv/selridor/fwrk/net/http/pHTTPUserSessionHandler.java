package tv.selridor.fwrk.net.http;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pHasComponentProperties;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;

/**
 * The user sessions of the HTTP server and the sign-in that opens them. As a handler (the internal
 * handler of a handler set, or registered for "/login" and "/logout") it:
 * <ul>
 * <li>answers "/login": GET gives the login page (getLoginPage of the subclass); POST checks the
 * form fields "username" (or "user", "name") and "password" against the registered users, whose
 * "password" value is pConfigPasswordProperty.mangle(password), checked by its matches() (a user
 * without password signs in with an empty one), opens a session and sends the cookie "SID", then
 * redirects to the form field "path" (else "/");</li>
 * <li>answers "/logout": closes the session of the cookie and redirects to "/login";</li>
 * <li>lets through any other request that has a session (cookie "SID", or for a session stored
 * without cookie such as the DLNA one, a path that starts with "/&lt;session id&gt;/"); the
 * session is attached to the request as the value "session", its user as "session-user";</li>
 * <li>signs a request from this machine (loopback address) without session in as "admin" (made
 * as an administrator when missing), in one session that all such requests share; its cookie
 * is sent along with the response;</li>
 * <li>answers any other request with the login page (GET, HEAD) or "401 Unauthorized".</li>
 * </ul>
 * A session expires once unused for its maximum age (30 days, unless the user's value
 * "pHTTPUserSessionHandler.session.age.max.default" is false: then its value
 * "pHTTPUserSessionHandler.session.age.max", in seconds, 0 for never). Beyond the maximum number
 * of sessions, the least recently used signed-in session is closed.
 */
public abstract class pHTTPUserSessionHandler extends pAbstractHTTPRequestHandler implements pHasID, pHasConfigHandler, pHasComponentProperties {
    /**
     * The user value that keeps when the user last signed in (ms).
     */
    public static final String USER_PROP_CONNECTION_DATETIME = "connection.datetime";

    public static final String USER_PROP_SESSION_AGE_MAX = "pHTTPUserSessionHandler.session.age.max";

    public static final String USER_PROP_SESSION_AGE_MAX_DEFAULT = "pHTTPUserSessionHandler.session.age.max.default";

    public static final String COOKIE_NAME = "SID";

    /**
     * The session value that keeps the value of the session's cookie.
     */
    public static final String SESSION_VALUE_COOKIE_ID = "COOKIE_ID";

    public static final String URI_LOGIN = "/login";

    public static final String URI_LOGOUT = "/logout";

    /**
     * The user that requests from this machine are signed in as.
     */
    public static final String USERNAME_LOCAL = "admin";

    private static final long SESSION_AGE_MAX_DEFAULT = 30L * 24L * 60L * 60L;

    private static final String TRACE_PREFIX = "HTTPUserSessionHandler";

    private final String m_id;

    private final String m_name;

    private final pConfigHandler m_config;

    private final pRegisteredUserManager m_users = new pRegisteredUserManager("users", "Registered Users");

    private final pDefaultHashtableSimpleList<String, pHTTPUserSession> m_sessions = new pDefaultHashtableSimpleList<String, pHTTPUserSession>(16);

    private volatile int m_max_size = 20;

    private volatile pHTTPUserSession m_session_local;

    protected pHTTPUserSessionHandler(String p_id, String p_name) {
        m_id = p_id;
        m_name = p_name;
        m_config = new pConfigHandler(getClass(), this);
    }

    @Override
    public String getID() {
        return m_id;
    }

    @Override
    public pConfigHandler getConfigHandler() {
        return m_config;
    }

    /**
     * Sets the properties that give missing settings and the defaults of the users' values.
     */
    @Override
    public void setComponentProperties(pProperties p_props) {
        m_config.setComponentProperties(p_props);
        m_users.setComponentProperties(p_props);
    }

    public void setUserProperties(pProperties p_props) {
        m_config.setUserProperties(p_props);
    }

    public pRegisteredUserManager getRegisteredUserManager() {
        return m_users;
    }

    /**
     * Sets the maximum number of sessions.
     */
    public void setMaxSize(int p_size) {
        m_max_size = Math.max(1, p_size);
    }

    /**
     * The sessions (pHTTPUserSession), a list that tells when it changed.
     */
    public pSimpleList getSessions() {
        return m_sessions;
    }

    /**
     * The sessions of the user named p_name.
     */
    public List<pHTTPUserSession> getSessionsByName(String p_name) {
        ArrayList<pHTTPUserSession> i_result = new ArrayList<pHTTPUserSession>();
        for (Object i_object : m_sessions.getObjectList()) {
            if (p_name != null && p_name.equals(((pHTTPUserSession) i_object).getUsername())) {
                i_result.add((pHTTPUserSession) i_object);
            }
        }
        return i_result;
    }

    /**
     * Keeps p_session, made and set up elsewhere (such as the one of all DLNA clients); a session
     * without cookie is then found by the requests whose path starts with "/&lt;its id&gt;/".
     */
    public void storeSession(pHTTPUserSession p_session) {
        store(null, p_session);
    }

    /**
     * Keeps p_session, first closing the least recently used signed-in sessions beyond the
     * maximum number.
     */
    private void store(pHTTPMessage_Request p_request, pHTTPUserSession p_session) {
        synchronized (m_sessions) {
            if (m_sessions.get(p_session.getID()) == p_session) {
                return;
            }
            while (m_sessions.size() >= m_max_size) {
                pHTTPUserSession i_oldest = null;
                for (Object i_object : m_sessions.getObjectList()) {
                    pHTTPUserSession i_session = (pHTTPUserSession) i_object;
                    if (i_session.getValue(SESSION_VALUE_COOKIE_ID) != null && (i_oldest == null || i_session.getLastUsed() < i_oldest.getLastUsed())) {
                        i_oldest = i_session;
                    }
                }
                if (i_oldest == null) {
                    break;
                }
                deleteSessionByID(p_request, i_oldest.getID());
            }
            m_sessions.put(p_session.getID(), p_session);
        }
    }

    /**
     * Closes the session p_id (nothing for an unknown id) and tells onDeleteUserSession.
     */
    public void deleteSessionByID(pHTTPMessage_Request p_request, String p_id) {
        pHTTPUserSession i_session;
        synchronized (m_sessions) {
            i_session = m_sessions.remove(p_id);
        }
        if (i_session != null) {
            if (i_session == m_session_local) {
                m_session_local = null;
            }
            onDeleteUserSession(p_request, i_session);
        }
    }

    /**
     * The first handler of class p_class added with addHandler(pHTTPRequestHandler), or null.
     */
    public Object findUserSessionHandler(Class<?> p_class) {
        for (pHTTPRequestHandler i_handler : getRequestHandlers()) {
            if (p_class.isInstance(i_handler)) {
                return i_handler;
            }
        }
        return null;
    }

    /**
     * The session of p_request, or null.
     */
    public pHTTPUserSession getUserSession(pHTTPMessage_Request p_request) {
        return getUserSession(p_request, null);
    }

    /**
     * The session of p_request (see the class comment), or p_default when it has none that is
     * valid.
     */
    public pHTTPUserSession getUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_default) {
        pHTTPUserSession i_session = findSession(p_request, null);
        return (i_session != null) ? i_session : p_default;
    }

    /**
     * The valid session of p_request, or null; p_flags[0] tells that its cookie names an expired
     * or closed session, p_flags[1] that the user is locked out or disabled.
     */
    private pHTTPUserSession findSession(pHTTPMessage_Request p_request, boolean[] p_flags) {
        if (p_request == null) {
            return null;
        }
        Object i_value = p_request.getValue("session");
        pHTTPUserSession i_session = null;
        if (i_value instanceof pHTTPUserSession && m_sessions.get(((pHTTPUserSession) i_value).getID()) == i_value) {
            i_session = (pHTTPUserSession) i_value;
        }
        String i_cookie = p_request.getHeader_Cookie(COOKIE_NAME, null);
        if (i_session == null && i_cookie != null) {
            for (Object i_object : m_sessions.getObjectList()) {
                if (i_cookie.equals(((pHTTPUserSession) i_object).getValue(SESSION_VALUE_COOKIE_ID))) {
                    i_session = (pHTTPUserSession) i_object;
                    break;
                }
            }
        }
        if (i_session == null) {
            String i_path = p_request.getPath();
            int i_end = i_path.indexOf('/', 1);
            pHTTPUserSession i_path_session = (i_end > 1) ? m_sessions.get(i_path.substring(1, i_end)) : null;
            if (i_path_session != null && i_path_session.getValue(SESSION_VALUE_COOKIE_ID) == null) {
                i_session = i_path_session;
            }
        }
        if (i_session == null) {
            if (p_flags != null) {
                p_flags[0] = i_cookie != null;
            }
            return null;
        }
        if (i_session.isExpired()) {
            deleteSessionByID(p_request, i_session.getID());
            if (p_flags != null) {
                p_flags[0] = true;
            }
            return null;
        }
        pRegisteredUser i_user = i_session.getRegisteredUser();
        if (i_user != null && i_session.getValue(SESSION_VALUE_COOKIE_ID) != null && (userIsLocked(m_users, i_user) || !isEnabled(i_user))) {
            deleteSessionByID(p_request, i_session.getID());
            if (p_flags != null) {
                p_flags[1] = true;
            }
            return null;
        }
        return i_session;
    }

    private static boolean isEnabled(pRegisteredUser p_user) {
        return pBooleanUtil.convert(p_user.getValue("enabled"), true);
    }

    /**
     * Whether p_user may not sign in; no one is locked out here.
     */
    protected boolean userIsLocked(pRegisteredUserManager p_mgr, pRegisteredUser p_user) {
        return false;
    }

    /**
     * The HTML of the login page for a request to p_url, telling whether the last sign-in failed
     * (p_unauthorised), the session expired (p_expired) or the user is locked out (p_locked).
     */
    protected abstract String getLoginPage(pHTTPMessage_Request p_request, String p_url, boolean p_unauthorised, boolean p_expired, boolean p_locked);

    /**
     * Called when a user signs in and a session is opened for it.
     */
    protected void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session) {
    }

    /**
     * Called when a session is closed.
     */
    protected void onDeleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session) {
    }

    /**
     * Closes the sessions of p_user.
     */
    protected void deleteUserSession(pHTTPMessage_Request p_request, pRegisteredObject p_user) {
        for (pHTTPUserSession i_session : getSessionsByName(p_user.getName())) {
            deleteSessionByID(p_request, i_session.getID());
        }
    }

    /**
     * The maximum age of the sessions of p_user, in seconds (0: no limit).
     */
    private static long getSessionAgeMax(pRegisteredUser p_user) {
        if (pBooleanUtil.convert(p_user.getValue(USER_PROP_SESSION_AGE_MAX_DEFAULT), true)) {
            return SESSION_AGE_MAX_DEFAULT;
        }
        try {
            return Long.parseLong(String.valueOf(p_user.getValue(USER_PROP_SESSION_AGE_MAX)).trim());
        } catch (NumberFormatException ex) {
            return SESSION_AGE_MAX_DEFAULT;
        }
    }

    /**
     * Opens a session of p_user for the client of p_request, with its cookie.
     */
    private pHTTPUserSession openSession(pHTTPMessage_Request p_request, pRegisteredUser p_user) {
        pHTTPUserSession i_session = new pHTTPUserSession(p_user, getSessionAgeMax(p_user));
        String i_agent = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT);
        i_session.putValue(SESSION_VALUE_COOKIE_ID, UUID.randomUUID().toString().replace("-", ""));
        i_session.putValue("connection.date", new Date());
        i_session.putValue("address", p_request.getRemoteHost());
        i_session.putValue("request.user-agent", i_agent);
        i_session.putValue("devicetype", pDefaultHTTPMessage_Request.userAgentIsIPhone(p_request) ? "iphone"
                : pDefaultHTTPMessage_Request.userAgentIsIPAD(p_request) ? "ipad" : (i_agent != null && i_agent.contains("Android")) ? "android" : "desktop");
        p_user.putValue(USER_PROP_CONNECTION_DATETIME, Long.toString(System.currentTimeMillis()));
        store(p_request, i_session);
        onCreateUserSession(p_request, i_session);
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info(TRACE_PREFIX, "User ", p_user.getName(), " signed in from ", p_request.getRemoteHost());
        }
        return i_session;
    }

    private static String getCookie(pHTTPUserSession p_session) {
        String i_cookie = COOKIE_NAME + '=' + p_session.getValue(SESSION_VALUE_COOKIE_ID) + "; Path=/; SameSite=Lax";
        Date i_expires = p_session.getExpirationDate();
        return (i_expires != null) ? i_cookie + "; Max-Age=" + (i_expires.getTime() - System.currentTimeMillis()) / 1000L : i_cookie;
    }

    /**
     * The session that requests from this machine share, signed in as USERNAME_LOCAL; null when
     * that user is locked out.
     */
    private synchronized pHTTPUserSession getLocalSession(pHTTPMessage_Request p_request) throws pDuplicateNameException {
        pHTTPUserSession i_session = m_session_local;
        if (i_session != null && !i_session.isExpired() && m_sessions.get(i_session.getID()) == i_session) {
            return i_session;
        }
        pRegisteredUser i_user = m_users.getUser(USERNAME_LOCAL);
        if (i_user == null) {
            i_user = m_users.createUser(USERNAME_LOCAL, true);
            i_user.putValue("password", pConfigPasswordProperty.mangle(UUID.randomUUID().toString()));
            i_user.putValue("role.admin", "true");
        }
        if (userIsLocked(m_users, i_user) || !isEnabled(i_user)) {
            return null;
        }
        return m_session_local = openSession(p_request, i_user);
    }

    private static void attach(pHTTPMessage_Request p_request, pHTTPUserSession p_session) {
        p_session.touch();
        p_request.putValue("session", p_session);
        if (p_session.getRegisteredUser() != null) {
            p_request.putValue("session-user", p_session.getRegisteredUser());
        }
    }

    /**
     * The login page (kept out of caches) for a request to p_url.
     */
    private pHTTPMessage_Response getLoginResponse(pHTTPMessage_Request p_request, String p_url, boolean p_unauthorised, boolean p_expired, boolean p_locked) {
        String i_page = getLoginPage(p_request, p_url, p_unauthorised, p_expired, p_locked);
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request,
                pHTTPRequestHandler_TextResponse.handle(p_request, "text/html; charset=\"UTF-8\"", i_page, 0L));
    }

    private static pHTTPMessage_Response redirect(String p_location, String p_cookie) {
        pHTTPMessage_Response i_response = new pHTTPMessage_Response(303, "See Other");
        i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LOCATION, p_location);
        i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
        i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_SET_COOKIE, p_cookie);
        return i_response;
    }

    private pHTTPMessage_Response login(pHTTPMessage_Request p_request) {
        String i_path = p_request.getBody_QueryParameter("path", p_request.getQueryParameter("path"));
        if (i_path == null || !i_path.startsWith("/") || i_path.startsWith("//") || i_path.startsWith(URI_LOGIN)) {
            i_path = "/";
        }
        if (!p_request.getMethod().equals("POST")) {
            return getLoginResponse(p_request, i_path, false, false, false);
        }
        String i_name = p_request.getBody_QueryParameter("username", p_request.getBody_QueryParameter("user", p_request.getBody_QueryParameter("name")));
        String i_password = p_request.getBody_QueryParameter("password");
        pRegisteredUser i_user = (i_name != null) ? m_users.getUser(i_name.trim()) : null;
        String i_stored = (i_user != null) ? i_user.getValue("password") : null;
        boolean i_match = (i_stored == null || i_stored.isEmpty()) ? (i_password == null || i_password.isEmpty())
                : pConfigPasswordProperty.matches(i_stored, i_password);
        if (i_user == null || !i_match || !isEnabled(i_user)) {
            if (pStaticTraceImpl.isWarningEnabled()) {
                pStaticTraceImpl.warn(TRACE_PREFIX, "Failed sign-in of ", i_name, " from ", p_request.getRemoteHost());
            }
            return getLoginResponse(p_request, i_path, true, false, false);
        }
        if (userIsLocked(m_users, i_user)) {
            return getLoginResponse(p_request, i_path, false, false, true);
        }
        pHTTPUserSession i_old = findSession(p_request, null);
        if (i_old != null && i_old.getValue(SESSION_VALUE_COOKIE_ID) != null && i_old != m_session_local) {
            deleteSessionByID(p_request, i_old.getID());
        }
        return redirect(i_path, getCookie(openSession(p_request, i_user)));
    }

    private pHTTPMessage_Response logout(pHTTPMessage_Request p_request) {
        pHTTPUserSession i_session = getUserSession(p_request);
        if (i_session != null && i_session.getValue(SESSION_VALUE_COOKIE_ID) != null) {
            deleteSessionByID(p_request, i_session.getID());
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX, "User ", i_session.getUsername(), " signed out");
            }
        }
        return redirect(URI_LOGIN, COOKIE_NAME + "=; Path=/; Max-Age=0");
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
        String i_path = p_request.getPath();
        if (i_path.equals(URI_LOGIN)) {
            return login(p_request);
        }
        if (i_path.equals(URI_LOGOUT)) {
            return logout(p_request);
        }
        boolean[] i_flags = new boolean[2];
        pHTTPUserSession i_session = findSession(p_request, i_flags);
        if (i_session == null && p_request.getHTTPServerConnection() != null) {
            InetSocketAddress i_remote = p_request.getHTTPServerConnection().getRemoteInetSocketAddress();
            if (pInetSocketAddressUtil.isLoopbackAddress(i_remote) && (i_session = getLocalSession(p_request)) != null) {
                String i_cookie = COOKIE_NAME + '=' + i_session.getValue(SESSION_VALUE_COOKIE_ID);
                p_request.addHeaderValue(pHTTPMessage.LHEADER_NAME_COOKIE, i_cookie);
                p_request.addResponseHeader("Set-Cookie", getCookie(i_session));
            }
        }
        if (i_session == null) {
            return p_request.isMethod("GET", "HEAD") ? getLoginResponse(p_request, p_request.getCanonicalURI(), false, i_flags[0], i_flags[1])
                    : pHTTPMessage_Response.RESPONSE_401;
        }
        attach(p_request, i_session);
        return null;
    }

    @Override
    public String toString() {
        return (m_name != null) ? m_name : m_id;
    }
}
