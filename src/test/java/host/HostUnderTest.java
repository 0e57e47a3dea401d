/*
 * Starts the host under test on a port the system reports free, puts in its two test users, their
 * groups and memberships and a global permission entry for the administrators group, and sends
 * HTTP requests to the host as one of the users or anonymously. The handle and the sql helper are
 * what fixtures and tests use for setup and checks. close deletes the same users, groups and
 * permissions and then stops the host, and start runs the same deletes before its inserts, so each
 * start begins without rows left by a run that never closed.
 */
package host;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

/**
 * A host started for a test on a free port, with two users of its tables: {@link #ADMIN} (group
 * {@link #ADMINS}, which holds the administer permission) and {@link #USER} (group {@link #USERS});
 * HTTP calls are made as one of them, or anonymously. Closing it stops the host and removes the
 * users.
 */
final class HostUnderTest implements AutoCloseable {
    static final String ADMIN = "dp-test-admin";
    static final String USER = "dp-test-user";
    static final String ADMINS = "dp-test-administrators";
    static final String USERS = "dp-test-users";
    /**
     * Rows that name a user or group are deleted before the user and group rows themselves. Names
     * are matched on the lower_ columns, which the all-lowercase constants fit.
     */
    private static final String[] CLEAN_UP = {
        "DELETE FROM cwd_membership WHERE lower_child_name IN ('" + ADMIN + "', '" + USER + "')",
        "DELETE FROM cwd_user WHERE lower_user_name IN ('" + ADMIN + "', '" + USER + "')",
        "DELETE FROM globalpermissionentry WHERE group_id IN ('" + ADMINS + "', '" + USERS + "')",
        "DELETE FROM projectpermission WHERE group_id IN ('" + ADMINS + "', '" + USERS + "')",
        "DELETE FROM cwd_group WHERE lower_group_name IN ('" + ADMINS + "', '" + USERS + "')",
    };

    private final JiraHost.Handle handle;
    private final int port;
    /**
     * One client serves every request made to this host.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    private HostUnderTest(JiraHost.Handle handle, int port) {
        this.handle = handle;
        this.port = port;
    }

    static HostUnderTest start() throws IOException, SQLException {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so that
        // the host can take the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before JiraHost.start, so the port is in place when the host comes up.
        System.setProperty("jira.port", String.valueOf(port));
        JiraHost.Handle handle = JiraHost.start();
        HostUnderTest host = new HostUnderTest(handle, port);
        // Removes leftovers of an earlier run before the inserts below.
        host.sql(CLEAN_UP);
        // Each name goes in both the name and the lower name column, since the constants are
        // already lowercase.
        host.sql("INSERT INTO cwd_user (user_name, lower_user_name, display_name, email_address) VALUES ('" + ADMIN + "', '" + ADMIN
                        + "', 'Ada Admin', 'ada@example.com'), ('" + USER + "', '" + USER + "', 'Bob User', 'bob@example.com')",
                "INSERT INTO cwd_group (group_name, lower_group_name) VALUES ('" + ADMINS + "', '" + ADMINS + "'), ('" + USERS + "', '"
                        + USERS + "')",
                "INSERT INTO cwd_membership (lower_parent_name, lower_child_name) VALUES ('" + ADMINS + "', '" + ADMIN + "'), ('"
                        + USERS + "', '" + USER + "')",
                "INSERT INTO globalpermissionentry (permission, group_id) VALUES (0, '" + ADMINS + "')");
        return host;
    }

    /** Runs SQL statements on the host's database. */
    void sql(String... statements) throws SQLException {
        // All statements share one connection and statement and run in order. The first one that
        // throws stops the rest, and both resources are still closed.
        try (Connection connection = handle.getDatabase().getConnection();
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    JiraHost.Handle handle() {
        return handle;
    }

    /** The host's text for one of the plug-in's i18n keys, as its pages and REST answers show it. */
    String text(String key) {
        // Looks the resolver up in the host's context on every call.
        return handle.getContext().getBean(I18nResolver.class).getText(key);
    }

    HttpResponse<String> get(String path, String user) throws IOException, InterruptedException {
        return http.send(request(path, user).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<byte[]> getBytes(String path, String user) throws IOException, InterruptedException {
        return http.send(request(path, user).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpResponse<String> postJson(String path, String user, String json) throws IOException, InterruptedException {
        return http.send(request(path, user).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends a request of the method (PUT, DELETE ...) with a JSON body (none when null). */
    HttpResponse<String> send(String method, String path, String user, String json) throws IOException, InterruptedException {
        // The JSON content type is sent even when the body is empty.
        return http.send(request(path, user).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path, String user) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (user != null) {
            // The credentials are the user name with an empty password; a null user sends no
            // Authorization header, which is how anonymous calls are made.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return request;
    }

    @Override
    public void close() throws SQLException {
        // The host is stopped in finally, so it stops even when the user cleanup throws, and that
        // exception is the one passed on.
        try {
            sql(CLEAN_UP);
        } finally {
            handle.stop();
        }
    }
}
