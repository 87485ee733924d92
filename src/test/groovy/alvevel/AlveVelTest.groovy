/*
 * Tests for AlveVel through HTTP: one example server runs for the whole class with a secret key,
 * role prefix "app_" and admin role "boss", and each test sends requests to /allow or /allowAsJSON
 * and checks the status and text. Tokens are HS256 JWTs whose subject is the user written as JSON,
 * signed with the key's bytes and then Base64-encoded once more. call() sends a request with the
 * given headers and optional JSON body and returns [status, text], so tests can compare whole
 * answers or just the status.
 */
package alvevel

import alvevel.example.ExampleServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import org.apache.catalina.startup.Tomcat
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertThrows

class AlveVelTest {
    static final String KEY = 'test-secret-key'
    static Tomcat server

    @BeforeClass
    static void start() {
        // Port 0 lets Tomcat pick a free port; call() reads the bound port back from
        // connector.localPort.
        server = ExampleServer.start(['alveVel.secretKey': KEY, 'alveVel.rolePrefix': 'app_', 'alveVel.roleAdmin': 'boss'], 0)
    }

    @AfterClass
    static void stop() {
        server.stop()
    }

    /**
     * A String user is used as the subject unchanged, so tests can build tokens whose subject is
     * not JSON; passing another key builds a token that should fail verification.
     */
    static String token(user, String key = KEY) {
        String subject = user instanceof String ? user : JsonOutput.toJson(user)
        Jwts.builder().setSubject(subject).signWith(SignatureAlgorithm.HS256, key.bytes).compact().bytes.encodeBase64()
    }

    static String cookie(user) {
        "etc_token=${token(user)}"
    }

    /**
     * Returns a two-element list, status first, so tests can destructure it or index [0].
     */
    static List call(String path, Map headers = [:], String body = null, Tomcat tomcat = server) {
        def connection = new URL("http://127.0.0.1:${tomcat.connector.localPort}$path").openConnection() as HttpURLConnection
        headers.each { name, value -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty('Content-Type', 'application/json')
            connection.outputStream.withWriter { it << body }
        }
        int status = connection.responseCode
        // HttpURLConnection throws from inputStream for statuses of 400 and above, so the error
        // stream is read for those.
        [status, (status < 400 ? connection.inputStream : connection.errorStream).text]
    }

    @Test
    void settingsNeedSecretKeyAndKeepDefaults() {
        // Starting without alveVel.secretKey throws when AlveVel is built, before Tomcat starts.
        def error = assertThrows(Exception) { ExampleServer.start([:], 0) }
        assert error.message == 'Secret Key not found. Add property "alveVel.secretKey" to app config.'
        // With only the key set, "reader" is granted to group "Reader", "*" and "**" pass, and
        // "admin" is denied for a "writer".
        Tomcat plain = ExampleServer.start(['alveVel.secretKey': KEY], 0)
        try {
            def header = { user -> [Authorization: "etc_token ${token(user)}"] }
            assert call('/allow?roles=reader', header([groups: ['Reader']]), null, plain)[0] == 200
            assert call('/allow?roles=*', header([groups: ['writer']]), null, plain)[0] == 200
            assert call('/allow?roles=**', header([groups: []]), null, plain)[0] == 200
            assert call('/allow?roles=admin', header([groups: ['writer']]), null, plain) == [403, 'Access Denied']
        } finally {
            plain.stop()
        }
    }

    @Test
    void allowRunsClosureWithContext() {
        def user = [name: 'ann', groups: ['app_admin', 'app_user', 'other']]
        def result = call('/allow?roles=admin&a=1&a=2', [Cookie: cookie(user)], '{"x":1}')
        // Trace: groups app_admin and app_user lose the prefix and become ADMIN and USER, "other"
        // is dropped, the repeated "a" keeps only its first value 1, and the body becomes data.
        assert result == [200, '{user={name=ann, groups=[app_admin, app_user, other]}, roles=[ADMIN, USER], params={roles=admin, a=1}, data={x=1}}']
    }

    @Test
    void allowAsJSONRendersSuccessOnly() {
        def (status, text) = call('/allowAsJSON?roles=user', [Cookie: cookie([name: 'bob', groups: ['app_user']])])
        assert status == 200
        assert new JsonSlurper().parseText(text) == [user: [name: 'bob', groups: ['app_user']], roles: ['USER'], params: [roles: 'user'], data: null]
        assert call('/allowAsJSON?roles=admin', [Cookie: cookie([groups: ['app_user']])]) == [403, 'Access Denied']
    }

    @Test
    void tokenComesFromCookieFirstThenPrefixedHeader() {
        def good = token([groups: ['app_user']])
        def bad = token([groups: ['app_user']], 'other-key')
        // The cookie is read first; the header is used only when no cookie is sent, and only with
        // the "etc_token " prefix.
        assert call('/allow?roles=user', [Cookie: "etc_token=$good", Authorization: "etc_token $bad"])[0] == 200
        assert call('/allow?roles=user', [Cookie: "etc_token=$bad", Authorization: "etc_token $good"])[0] == 401
        assert call('/allow?roles=user', [Authorization: "etc_token $good"])[0] == 200
        assert call('/allow?roles=user', [Authorization: good])[0] == 401
    }

    @Test
    void invalidTokensAreUnauthorized() {
        def unauthorized = [401, 'Authorization Error']
        assert call('/allow?roles=user') == unauthorized
        assert call('/allow?roles=user', [Cookie: "etc_token=${token([groups: ['app_user']], 'other-key')}"]) == unauthorized
        assert call('/allow?roles=user', [Cookie: cookie('not json')]) == unauthorized
        // A user object without groups is unauthorized, not denied.
        assert call('/allow?roles=user', [Cookie: cookie([name: 'ann'])]) == unauthorized
    }

    @Test
    void rolesMatchByPrefixAdminAnyAndPublic() {
        assert call('/allow?roles=user', [Cookie: cookie([groups: ['app_reader']])]) == [403, 'Access Denied']
        assert call('/allow?roles=user', [Cookie: cookie([groups: ['user']])])[0] == 403
        assert call('/allow?roles=user', [Cookie: cookie([groups: ['APP_User']])])[0] == 200
        // app_Boss matches the admin role "boss", so it passes a check for "user".
        assert call('/allow?roles=user', [Cookie: cookie([groups: ['app_Boss']])])[0] == 200
        assert call('/allow?roles=*', [Cookie: cookie([groups: ['app_reader']])])[0] == 200
        // "*" needs at least one group with the prefix; "**" passes any group.
        assert call('/allow?roles=*', [Cookie: cookie([groups: ['reader']])])[0] == 403
        assert call('/allow?roles=**', [Cookie: cookie([groups: ['reader', 'app_reader']])])[0] == 200
    }

    @Test
    void badBodyOrFailingClosureGivesBadRequest() {
        def user = [Cookie: cookie([groups: ['app_user']])]
        assert call('/allow?roles=user', user, '[{"x":1}]')[0] == 400
        // The closure's exception is answered as 400 with its toString() as text.
        assert call('/allow?roles=user&fail=boom', user) == [400, 'java.lang.Exception: boom']
    }
}
