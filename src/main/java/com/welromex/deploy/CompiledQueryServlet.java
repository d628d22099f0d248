package com.welromex.deploy;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * The superclass of every class generated from a query in servlet mode. Each GET or POST request
 * runs the query: each request parameter is given to the external variable of that name as
 * xs:untypedAtomic, and the serialized result is the response.
 */

public abstract class CompiledQueryServlet extends HttpServlet implements CompiledQuerySupport {

    protected Configuration config;
    protected NamePool namePool;
    protected TypeHierarchy th;
    private Executable executable;

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the executable that holds the run-time definitions of the query, such as keys
     * @return the executable, made in {@link #init()}
     */

    public Executable getExecutable() {
        return executable;
    }

    /**
     * Load the schemas that the query imports. Generated.
     */

    public abstract void importSchemata(Configuration config) throws SchemaException;

    /**
     * Give an external variable its value for one request. Generated.
     * @param clarkName the name of the variable in Clark notation
     * @param value the value
     * @param controller the controller of the request, whose bindery holds the global variables
     */

    protected abstract void setExternalVariable(String clarkName, ValueRepresentation value, Controller controller);

    /**
     * Set up what the query shares between requests. Generated.
     */

    public abstract void initializeGlobals() throws XPathException;

    /**
     * The number of slots that the global variables need in the bindery. Generated.
     */

    protected abstract int getNumberOfGlobalVariables();

    /**
     * Create the configuration and set up the query, before the first request.
     */

    public void init() throws ServletException {
        config = new Configuration();
        namePool = config.getNamePool();
        th = config.getTypeHierarchy();
        executable = CompiledQuerySupport.newExecutable(config);
        try {
            importSchemata(config);
            initializeGlobals();
        } catch (Exception err) {
            throw new ServletException(err);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Controller controller = new Controller(config, getExecutable());
        controller.getBindery().allocateGlobals(new SlotManager(getNumberOfGlobalVariables()));
        for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
            setExternalVariable(p.getKey(), new UntypedAtomicValue(p.getValue()[0]), controller);
        }
        StringWriter result = new StringWriter();
        try {
            serialize(controller.newXPathContext(), new StreamResult(result), new Properties());
        } catch (XPathException err) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error " + StandardErrorListener.getExpandedMessage(err));
            return;
        }
        response.setContentType("application/xml;charset=UTF-8");
        response.getWriter().write(result.toString());
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
