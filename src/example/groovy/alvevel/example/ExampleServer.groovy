/*
 * Example host, doing the part of the Grails app: fills the config from the alveVel.* system
 * properties, binds each request to the thread with spring-web's RequestContextFilter, and serves
 * /allow and /allowAsJSON on the loopback address with the required roles from the "roles" query
 * parameter (comma separated). It answers with the result's status and text, or allow()'s res.
 */
package alvevel.example

import alvevel.AlveVel
import alvevel.AlveVelContext
import grails.config.Config
import grails.util.Holders
import org.apache.catalina.startup.Tomcat
import org.apache.tomcat.util.descriptor.web.FilterDef
import org.apache.tomcat.util.descriptor.web.FilterMap
import org.springframework.web.filter.RequestContextFilter

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import java.nio.file.Files

class ExampleServer {
    static Tomcat start(Map settings, int port) {
        Holders.grailsApplication = [config: new Config(settings)]
        AlveVel alveVel = new AlveVel()
        Tomcat tomcat = new Tomcat()
        tomcat.baseDir = Files.createTempDirectory('tomcat').toString()
        tomcat.port = port
        tomcat.connector.setProperty('address', '127.0.0.1')
        def context = tomcat.addContext('', null)
        // request threads load services (groovy-json's) through this loader, also under exec:java
        context.parentClassLoader = ExampleServer.classLoader
        context.addFilterDef(new FilterDef(filterName: 'requestContext', filter: new RequestContextFilter()))
        def filterMap = new FilterMap(filterName: 'requestContext')
        filterMap.addURLPattern('/*')
        context.addFilterMap(filterMap)
        Tomcat.addServlet(context, 'alveVel', new ExampleServlet(alveVel: alveVel))
        context.addServletMappingDecoded('/*', 'alveVel')
        tomcat.start()
        tomcat
    }

    static void main(String[] args) {
        def settings = System.properties.findAll { it.key.startsWith('alveVel.') }
        start(settings, Integer.getInteger('port', 8080)).server.await()
    }
}

class ExampleServlet extends HttpServlet {
    AlveVel alveVel

    protected void service(HttpServletRequest request, HttpServletResponse response) {
        def roles = (request.getParameter('roles') ?: '').split(',') as List
        def call = { AlveVelContext ctx ->
            // the "fail" parameter makes the closure throw, to try that path
            if (ctx.params.fail) throw new Exception(ctx.params.fail)
            [user: ctx.user, roles: ctx.roles, params: ctx.params, data: ctx.data]
        }
        def result = request.pathInfo == '/allowAsJSON' ? alveVel.allowAsJSON(roles, call) : alveVel.allow(roles, call)
        response.status = result.status
        response.writer.print(result.containsKey('res') ? result.res : result.text)
    }
}
