package com.welromex.deploy;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * The superclass of every class generated from a query in stand-alone mode. The generated class
 * supplies the hooks; this class runs them and, with {@link CompiledQuerySupport}, supplies the
 * members that generated code calls.
 */

public abstract class CompiledUserQuery implements CompiledQuerySupport {

    protected Configuration config;
    protected NamePool namePool;
    protected TypeHierarchy th;
    private Executable executable;
    private Item contextItem;
    private Map<String, Object> parameters;

    /**
     * Set the configuration under which the query runs. This must be called first.
     * @param config the configuration
     */

    public void setConfiguration(Configuration config) {
        this.config = config;
        namePool = config.getNamePool();
        th = config.getTypeHierarchy();
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the executable that holds the run-time definitions of the query, such as keys
     * @return the executable, created on first use
     */

    public Executable getExecutable() {
        if (executable == null) {
            executable = CompiledQuerySupport.newExecutable(config);
        }
        return executable;
    }

    /**
     * Take the context item and the values of external variables from a dynamic context
     * @param dqc the dynamic context
     */

    public void setDynamicContext(DynamicQueryContext dqc) {
        contextItem = dqc.getContextItem();
        parameters = dqc.getParameters();
    }

    /**
     * Load the schemas that the query imports. Generated.
     */

    public abstract void importSchemata(Configuration config) throws SchemaException;

    /**
     * Give an external variable its value. Generated.
     * @param clarkName the name of the variable in Clark notation
     * @param value the value
     */

    public abstract void setExternalVariable(String clarkName, ValueRepresentation value);

    /**
     * Evaluate the global variables, after the external ones have been set. Generated.
     */

    public abstract void initializeGlobals(XPathContext context) throws XPathException;

    /**
     * Run the query
     * @param result the destination of the serialized result
     * @param properties the serialization properties
     */

    public void run(Result result, Properties properties) throws XPathException {
        Controller controller = new Controller(config, getExecutable());
        XPathContextMajor context = controller.newXPathContext();
        if (contextItem != null) {
            SequenceIterator focus = SingletonIterator.makeIterator(contextItem);
            focus.next();
            context.setCurrentIterator(focus);
        }
        if (parameters != null) {
            for (Map.Entry<String, Object> p : parameters.entrySet()) {
                Object value = p.getValue();
                setExternalVariable(p.getKey(), value instanceof ValueRepresentation ? (ValueRepresentation)value :
                        JPConverter.allocate(value.getClass(), config).convert(value, context));
            }
        }
        initializeGlobals(context);
        serialize(context, result, properties);
    }

    /**
     * The command line of a compiled query: [-s source.xml] [name=value ...]. The result is
     * serialized to standard output; each parameter is passed as xs:untypedAtomic.
     * @param args the arguments
     */

    public void mainCommand(String[] args) throws Exception {
        if (config == null) {
            setConfiguration(new Configuration());
        }
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (args[i].equals("-s") && i + 1 < args.length) {
                dqc.setContextItem(config.buildDocument(new StreamSource(new File(args[++i]))));
            } else if (eq > 0) {
                dqc.setParameterValue(args[i].substring(0, eq), new UntypedAtomicValue(args[i].substring(eq + 1)));
            } else {
                System.err.println("Usage: java " + getClass().getName() + " [-s source.xml] [name=value ...]");
                System.exit(2);
            }
        }
        setDynamicContext(dqc);
        importSchemata(config);
        try {
            run(new StreamResult(System.out), new Properties());
        } catch (XPathException err) {
            System.err.println("Error " + StandardErrorListener.getExpandedMessage(err));
            System.exit(2);
        }
    }
}
