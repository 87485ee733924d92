/*
 * Holds, in final fields, what AlveVel.allow() hands its closure: the request, raw token, decoded
 * user JSON, unprefixed upper-case roles, first-value request parameters and parsed body or null.
 */
package alvevel

import org.apache.catalina.connector.RequestFacade
import org.grails.web.json.JSONObject

class AlveVelContext {
    final RequestFacade request
    final String token
    final JSONObject user
    final ArrayList roles
    final LinkedHashMap params
    final JSONObject data

    AlveVelContext(RequestFacade request, String token, JSONObject user, ArrayList roles, LinkedHashMap params, JSONObject data) {
        this.request = request
        this.token = token
        this.user = user
        this.roles = roles
        this.params = params
        this.data = data
    }
}
