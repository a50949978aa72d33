/*
 * Three checks on the admin web application's resources. The Velocity templates must render a page
 * inside layout.vm with title, nested menu and HTML-escaped values, and every template file must
 * parse. conf/jetty.xml must configure a Jetty server with one connector on the given port and a
 * handler collection with id Contexts. ServletUtils must read cookies, decode a view-state query
 * string and tell IPv6 addresses from IPv4.
 */
package com.bradato.app.adminui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.app.config.modules.MenuEntry;
import com.bradato.platform.util.VelocityUtils;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.Test;

/**
 * The admin web UI's resources as WebappLauncher and the admin servlets load them.
 */
public class AdminUiResourcesTest {

    /**
     * Path relative to the classpath root, used both as the engine's template path and, further
     * down, to list the template files.
     */
    private static final String TEMPLATES = "webapps/admin/WEB-INF/classes/templates";

    @Test
    public void pageRendersInsideLayout() throws Exception {
        // the engine the admin servlets make
        VelocityEngine ve = new VelocityEngine();
        Properties props = VelocityUtils.getStandardProperties();
        // The macro library holds the macros the templates call; the check that no "#h(" is left
        // in the output shows they were expanded, not printed as text.
        props.setProperty("velocimacro.library", TEMPLATES + "/macros.vm");
        ve.init(props);

        MenuEntry menu = new MenuEntry("admin", "Administration", "/admin");
        MenuEntry system = new MenuEntry("system", "System", null);
        system.addChild(new MenuEntry("properties", "Properties", "/admin/properties"));
        menu.addChild(system);
        Map<String, String> sysProps = new TreeMap<String, String>();
        // The value holds markup so the expected row can show it escaped as &lt;b&gt;.
        sysProps.put("user.name", "<b>joe</b>");

        VelocityContext ctx = new VelocityContext();
        // The page is passed by path in content while layout.vm is the template merged, so the
        // properties page appears inside the layout.
        ctx.put("content", TEMPLATES + "/properties.vm");
        ctx.put("adminMenu", menu);
        ctx.put("currentMenuEntry", system.getChild("properties"));
        ctx.put("bradatoProjectName", "demo");
        ctx.put("contextPath", "/admin");
        ctx.put("sysProps", sysProps);
        StringWriter out = new StringWriter();
        ve.mergeTemplate(TEMPLATES + "/layout.vm", "UTF-8", ctx, out);
        String html = out.toString();

        assertTrue(html, html.contains("<title>demo - Properties</title>"));
        // System has no URL, so it is listed as plain text with its child Properties nested below
        // as a link.
        assertTrue(html, html.contains("<li>System<ul><li><a href=\"/admin/properties\">Properties</a></li></ul>"));
        assertTrue(html, html.contains("<tr><td>user.name</td><td>&lt;b&gt;joe&lt;/b&gt;</td></tr>"));
        assertFalse(html, html.contains("#h("));

        // every page of the admin web application parses
        File dir = new File(getClass().getClassLoader().getResource(TEMPLATES).toURI());
        // Each getTemplate call throws if the template fails to parse; the directory is listed as
        // a file, so the templates must sit on the file system.
        for (String name : dir.list()) {
            ve.getTemplate(TEMPLATES + "/" + name);
        }
    }

    @Test
    public void jettyXmlConfiguresPortAndContexts() throws Exception {
        XmlConfiguration configuration = new XmlConfiguration(getClass().getClassLoader().getResource("conf/jetty.xml"));
        // The jettyPort property is set before configure, so the XML's reference to it resolves to
        // 17123.
        configuration.getProperties().put("jettyPort", "17123");
        Server server = new Server();
        configuration.configure(server);
        Connector[] connectors = server.getConnectors();
        assertEquals(1, connectors.length);
        assertEquals(17123, connectors[0].getPort());
        // The id map holds the objects the XML names with an id; Contexts must be a
        // HandlerCollection.
        assertTrue(configuration.getIdMap().get("Contexts") instanceof HandlerCollection);
    }

    @Test
    public void viewStateCookieIsParsed() {
        // The view-state value carries two levels of URL encoding: %3D is =, %26 is & and %2520
        // becomes %20 and then a space; the expected map shows both levels undone by
        // getCookieAsString and parseQueryString together.
        final Cookie[] cookies = {new Cookie("numLine", "50"), new Cookie("viewstate-ingest", "open%3Dwf1%26sort%3Dname%2520desc%26flag")};
        // A dynamic proxy serves as the request: getCookies returns the array, and every other
        // method returns null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getCookies".equals(method.getName()) ? cookies : null);
        assertEquals("50", ServletUtils.getCookieAsString(req, "numLine"));
        // A cookie name that is not present gives null.
        assertNull(ServletUtils.getCookieAsString(req, "viewstate-query"));

        Map<String, String> state = ServletUtils.parseQueryString(ServletUtils.getCookieAsString(req, "viewstate-ingest"));
        // Keys appear in the order of the string, and flag, which has no =, maps to the empty
        // string.
        assertEquals("{open=wf1, sort=name desc, flag=}", state.toString());
        assertTrue(ServletUtils.isIPV6Address("fe80::1"));
        assertFalse(ServletUtils.isIPV6Address("127.0.0.1"));
    }
}
