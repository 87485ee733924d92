/*
 * Stand-in for the Grails class grails.util.Holders (Grails is not served here). The host sets
 * grailsApplication at start to an object whose config is a grails.config.Config.
 */
package grails.util

class Holders {
    static grailsApplication
}
