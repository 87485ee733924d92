/*
 * Stand-in for the Grails class grails.converters.JSON (Grails is not served here): parse() reads
 * JSON text, giving a JSONObject for an object, and "value as JSON" gives a JSON whose text is the
 * value written as JSON. Parsing and writing are handed on to groovy-json.
 */
package grails.converters

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.grails.web.json.JSONObject

class JSON {
    private final Object target

    JSON(Object target) {
        this.target = target
    }

    static parse(String text) {
        def value = new JsonSlurper().parseText(text)
        value instanceof Map ? new JSONObject(value.entrySet()) : value
    }

    String toString() {
        JsonOutput.toJson(target)
    }
}
