/*
 * Authorizes the current Grails request from a JWT carried in a cookie or header. allow() finds
 * the token, decodeToken() verifies it with the configured secret and parses its subject as a JSON
 * user, and the user's groups are matched against the required roles. On success the closure runs
 * with an AlveVelContext built from the request, token, user, roles, parameters and body. Settings
 * are read once in the constructor into final fields, and every result is a map with status 200,
 * 400, 401 or 403.
 */
package alvevel

import grails.config.Config
import grails.converters.JSON
import grails.util.Holders

import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jwts

import org.apache.catalina.connector.RequestFacade
import org.grails.web.json.JSONObject
import org.springframework.web.context.request.RequestContextHolder

class AlveVel {
    private final String secretKey
    /**
     * Name of access token header parameter.
     */
    private final String headerName, tokenName
    /**
     * All role settings are stored in upper case, so every comparison in allow() ignores case.
     */
    private final String rolePrefix, roleAdmin, roleAny, rolePublic

    /**
     * Grails controller authorization manager using EtcToken UserGroups.
     *
     * Authorize request based on JWT token. Role/Group names can optionally be prefixed.
     *
     * Example:
     * If prefix is "app_", role "admin" will match the group "app_admin"
     */
    AlveVel() {
        Config config = Holders.grailsApplication.config
        // API Key used to verify JWT Token
        secretKey = config.getProperty "alveVel.secretKey", String
        // get/set required JWT token parameters
        if(secretKey == null || secretKey.length() == 0)
            // Throwing here means no AlveVel can exist without a signing key.
            throw new Exception('Secret Key not found. Add property "alveVel.secretKey" to app config.')
        headerName = config.getProperty("alveVel.headerName", String, "Authorization")
        tokenName = config.getProperty("alveVel.tokenName", String, "etc_token")
        // User groups prefix. Ex. if prefix "app_", then "admin" will match "app_admin"
        rolePrefix = config.getProperty("alveVel.rolePrefix", String, "").toUpperCase()
        // Group/role name used for group with full access. Only required with prefixed group names
        roleAdmin = config.getProperty("alveVel.roleAdmin", String, "").toUpperCase()
        // Group/role name that, when required, matches any of the user's groups
        roleAny = config.getProperty("alveVel.roleAny", String, "*").toUpperCase()
        // Group/role name that, when required, allows any user with a valid token
        rolePublic = config.getProperty("alveVel.rolePublic", String, "**").toUpperCase()
    }

    /**
     * Given a closure, authorize user based on specified groups/roles.
     * Token must be a valid JWT Token that matches their Grails config.
     *
     * @param rolesRequired a list of group/role names required for access.
     *      Access is allowed if any group matches
     * @param call the closure to use after authorizing the caller. Passed single AlveVelContext argument.
     * @return hash-like map with "status", "text" and optional "res" fields. 'res' is whatever call returns.
     */
    def allow(rolesRequired, call) {
        try {
            // This needs a request bound to the current thread; without one the call throws and
            // the catch returns status 400.
            RequestFacade request = RequestContextHolder.currentRequestAttributes().request
            // get token
            def token = request.cookies.find { it.name == tokenName }?.value
            // The cookie wins over the header. With the default names, a header "Authorization:
            // etc_token abc" yields "abc", and any other header value yields null.
            if(token == null) {
                // try header
                token = request.getHeader(headerName)
                // does header start with correct value?
                token = token?.startsWith(tokenName + " ") ?
                        token.substring(tokenName.length() + 1) : null
            }
            // decode token into JSON
            JSONObject user = decodeToken(token)
            // is this a valid user?
            if(user == null || user.groups == null)
                // A missing token, a bad signature or an unparsable subject all reach here as null
                // from decodeToken(), as does a payload with no groups.
                return [status: 401, text: "Authorization Error"]
            // calculate prefix length only once
            Integer prefixLength = rolePrefix.length()
            def rolesAvailable = []
            // role names are compared in upper case
            rolesRequired = rolesRequired*.toUpperCase()
            // does system even allow *any* user?
            Boolean isAny = rolesRequired.contains roleAny
            // does this match public?
            Boolean allowed = rolesRequired.contains(rolePublic)
            // loop through user groups
            user.groups.each { r ->
                // only take into account groups that match prefix, if any
                if(r.toUpperCase().startsWith(rolePrefix)) {
                    // With prefix "APP_", group "app_Admin" passes the upper-case startsWith check
                    // and becomes role "ADMIN", which matches a required "admin". Groups lacking
                    // the prefix are ignored entirely.
                    String role = r.substring(prefixLength).toUpperCase()
                    // build user's groups
                    rolesAvailable << role
                    // check role if public not match
                    if(!allowed)
                        // Once allowed is true it stays true, but the loop keeps going so
                        // rolesAvailable lists every prefixed group.
                        allowed = isAny || rolesRequired.contains(role) || role == roleAdmin
                }
            }
            // Only the first value of each request parameter is kept.
            if(allowed) {
                // build parameters hash
                def params = request.getParameterMap().collectEntries { p ->
                    [(p.key): p.value.getAt(0)]
                }
                // build data JSON
                def text = request.reader.text
                // An empty body gives null data. A body that parses to something other than a JSON
                // object fails the cast, and the catch returns 400. Exceptions thrown by the
                // closure also end in that 400 result.
                JSONObject data = (text == null || text.length() == 0) ? null : JSON.parse(text)
                // pass along data to closure and return
                [status: 200, text: 'success', res:
                        call.call(new AlveVelContext(
                                request, token, user, rolesAvailable, params, data
                        ))
                ]
            }
            else return [status: 403, text: "Access Denied"]
        } catch(Exception ex)
        { return [status: 400, text: ex] }
    }
    /**
     * Wrapper for allow() calls, returning JSON instead of Map on success.
     *
     * @param rolesRequired a list of group/role names required for access.
     *      Any group match works. Required.
     * @param call the closure to use after authorizing the caller.
     *      Passed single AlveVelContext argument.
     * @return hash-like map with "status", "text" and optional "res" fields.
     *      "res" will be converted to JSON if call succeeds, otherwise
     *      hash-like map is returned like allow().
     */
    def allowAsJSON(rolesRequired, call) {
        // Only a 200 result has its res converted to JSON. Error maps pass through unchanged.
        def result = allow(rolesRequired, call)
        (result.status == 200) ? [status: 200, text: result.res as JSON] : result
    }
    /**
     * Parse JWT token. Requires JWT with HMAC-SHA.
     *
     * @param token
     *      Token to parse. String is expected as base64 encoded.
     * @return JSON payload of the token subject, or null if the token is invalid.
     */
    private JSONObject decodeToken(String token) {
        // The token arrives base64 encoded and is decoded into the compact JWS string before
        // verification. A null token throws here and becomes null.
        try {
            // get/set token API Key in bytes
            byte[] apiKeySecretBytes = secretKey.getBytes()
            // var is stored base64 encoded, decode and parse
            Claims claims = Jwts.parser()
                    .setSigningKey(apiKeySecretBytes)
                    .parseClaimsJws(new String(token.decodeBase64()))
                    .getBody()
            // subject holds the user's JSON payload
            def subject = claims.getSubject()

            // The subject must itself be a JSON object string. Any parse failure is swallowed and
            // returns null, which allow() reports as 401.
            JSON.parse subject
        } catch(Exception ex)
        { return null }
    }
}
