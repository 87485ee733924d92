/*
 * Stand-in for the Grails interface grails.config.Config (Grails is not served here): the
 * application's settings, from a plain map that the host fills, read by key and converted to type.
 */
package grails.config

class Config {
    private final Map settings

    Config(Map settings) {
        this.settings = settings
    }

    def <T> T getProperty(String key, Class<T> type) {
        getProperty(key, type, null)
    }

    def <T> T getProperty(String key, Class<T> type, T defaultValue) {
        def value = settings[key]
        value == null ? defaultValue : value.asType(type)
    }
}
