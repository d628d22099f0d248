/*
 * Compiles queries in servlet mode and compiles the Java with the system compiler. Loads the
 * servlet class through a new class loader and serves it from an embedded Jetty server on the
 * loopback address, then checks the status and body of GET requests. The server started by deploy
 * is stopped after each test.
 */
package com.welromex.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.codegen.QueryCompiler;
import com.welromex.config.EnterpriseConfiguration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import javax.servlet.Servlet;
import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Queries compiled with -servlet, answering HTTP requests in an embedded servlet container on
 * this machine.
 */
public class CompiledQueryServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Server server;

    @After
    public void stop() throws Exception {
        // The server is null when deploy failed before creating it.
        if (server != null) {
            server.stop();
        }
    }

    /** Compiles the query in servlet mode, deploys it at /q on a free port, and returns its URL. */
    private String deploy(String className, String query) throws Exception {
        // Only compilation uses this configuration; the deployed servlet makes its own in init.
        QueryCompiler qc = new QueryCompiler(new EnterpriseConfiguration());
        qc.setServletMode(true);
        qc.setOutputDirectory(tmp.getRoot());
        qc.setBaseURI(tmp.getRoot().toURI().toString());
        qc.setClassName(className);
        String java = qc.compileQueryToJava(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)), null).getPath();
        // A return of 0 means javac succeeded. Its output goes to the folder the class loader
        // below reads.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-nowarn", "-cp", System.getProperty("java.class.path"), "-d", tmp.getRoot().getPath(), java));
        // With the test's loader as parent, the servlet API and the deploy classes are shared, so
        // the cast to Servlet holds.
        ClassLoader loader = new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}, getClass().getClassLoader());
        Servlet servlet = (Servlet)loader.loadClass(className).getDeclaredConstructor().newInstance();

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, and getLocalPort gives the real one once the
        // server has started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(servlet), "/q");
        server.setHandler(handler);
        server.start();
        return "http://127.0.0.1:" + connector.getLocalPort() + "/q";
    }

    /** Returns the status and the body of a GET request. */
    private Object[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        int status = c.getResponseCode();
        // For a status of 400 or more, HttpURLConnection throws from getInputStream, so the body
        // written by sendError is read from the error stream.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new Object[] {status, new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    @Test
    public void answersEachRequestWithItsOwnParameters() throws Exception {
        String url = deploy("Hello", "declare variable $name external; <p>Hello {$name}</p>");
        Object[] r = get(url + "?name=World");
        assertEquals(200, r[0]);
        assertTrue((String)r[1], ((String)r[1]).endsWith("<p>Hello World</p>"));
        // A second request with another value checks that parameters do not carry over between
        // requests, since each request gets its own controller.
        assertTrue(((String)get(url + "?name=Moon")[1]).endsWith("<p>Hello Moon</p>"));

        // With no parameter the external variable has no value, so doGet answers 500 with the
        // expanded error message.
        r = get(url);
        assertEquals(500, r[0]);
        assertTrue((String)r[1], ((String)r[1]).contains("XPDY0002"));
    }

    @Test
    public void globalVariablesWithGapsInTheirSlots() throws Exception {
        // $a to $d are never used, which can leave gaps before the slots of $used and $p; the
        // request must still see both values.
        String url = deploy("Gaps", "declare variable $a := 1; declare variable $b := 2; declare variable $c := 3;"
                + " declare variable $d := 4; declare variable $used := 3; declare variable $p external; ($used, $p)");
        Object[] r = get(url + "?p=x");
        assertEquals((String)r[1], 200, r[0]);
        // Both items are serialized with a space between them after any XML declaration, hence
        // endsWith.
        assertTrue((String)r[1], ((String)r[1]).endsWith("3 x"));
    }
}
