/*
 * Stand-in for the Grails class org.grails.web.json.JSONObject (Grails is not served here): a
 * parsed JSON object, a map whose entries read as properties. It is made from the entries of a
 * parsed object only, so that a JSON array or value never casts to it.
 */
package org.grails.web.json

class JSONObject extends LinkedHashMap {
    JSONObject(Set<Map.Entry> entries) {
        entries.collectEntries(this) { [it.key, it.value] }
    }
}
