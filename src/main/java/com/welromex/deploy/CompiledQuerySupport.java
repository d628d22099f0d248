package com.welromex.deploy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * What {@link CompiledUserQuery} and {@link CompiledQueryServlet} share: the members that generated
 * code calls unqualified and that need no state of the query, and the running of its body.
 */

public interface CompiledQuerySupport {

    /**
     * Evaluate the query body, writing the result to the context's receiver. Generated.
     */

    void process(XPathContext context) throws XPathException;

    /**
     * Make the executable that holds the run-time definitions of a query, such as keys. Its host
     * language is XQuery, so that errors raised by the library carry the XQuery error codes.
     * @param config the configuration
     * @return the new executable
     */

    static Executable newExecutable(Configuration config) {
        Executable executable = new Executable(config);
        executable.setHostLanguage(Configuration.XQUERY);
        return executable;
    }

    /**
     * Run the query body with its result serialized
     * @param context a new context from the controller of this run
     * @param result the destination of the serialized result
     * @param properties the serialization properties
     */

    default void serialize(XPathContextMajor context, Result result, Properties properties) throws XPathException {
        Controller controller = context.getController();
        context.changeOutputDestination(controller.getConfiguration().getSerializerFactory().getReceiver(
                result, controller.makePipelineConfiguration(), properties), true, Validation.PRESERVE, null);
        SequenceReceiver out = context.getReceiver();
        out.open();
        process(context);
        out.close();
    }

    /**
     * Report a dynamic error. This never returns.
     * @param message the message
     * @param code the local part of the error code
     * @param context the dynamic context, or null
     */

    default void dynamicError(String message, String code, XPathContext context) throws XPathException {
        throw new XPathException(message, code, context);
    }

    /**
     * Get the context item as a node, for a path expression that starts from it
     * @param item the context item, or null if there is none
     * @return the node
     */

    default NodeInfo getContextNode(Item item) throws XPathException {
        return requireNode(item, "XPTY0020");
    }

    /**
     * Get the context item as a node, for a function such as id() that searches its tree
     * @param item the context item, or null if there is none
     * @return the node
     */

    default NodeInfo getContext(Item item) throws XPathException {
        return requireNode(item, "XPTY0004");
    }

    private static NodeInfo requireNode(Item item, String code) throws XPathException {
        if (item == null) {
            throw new XPathException("The context item is undefined", "XPDY0002");
        }
        if (!(item instanceof NodeInfo)) {
            throw new XPathException("The context item is not a node", code);
        }
        return (NodeInfo)item;
    }

    /**
     * Evaluate a general comparison between two sequences: true if some pair of items, one from
     * each, satisfies the comparison. An untypedAtomic item is first converted to xs:string
     * when the other is untypedAtomic or a string, to xs:double when the other is numeric,
     * and otherwise to the primitive type of the other.
     * @param a the atomized first operand
     * @param b the atomized second operand
     * @param comparer the comparison
     * @param context the dynamic context
     * @return the result of the comparison
     */

    default boolean generalCompare(SequenceIterator a, SequenceIterator b, SimpleAtomicComparer comparer, XPathContext context)
            throws XPathException {
        List<AtomicValue> right = new ArrayList<AtomicValue>();
        for (Item item; (item = b.next()) != null; ) {
            right.add((AtomicValue)item);
        }
        for (Item item; (item = a.next()) != null; ) {
            AtomicValue v0 = (AtomicValue)item;
            for (AtomicValue v1 : right) {
                if (comparer.compare(convertUntyped(v0, v1, context), convertUntyped(v1, v0, context))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AtomicValue convertUntyped(AtomicValue value, AtomicValue other, XPathContext context)
            throws XPathException {
        if (!(value instanceof UntypedAtomicValue)) {
            return value;
        } else if (other instanceof NumericValue) {
            return value.convert(BuiltInAtomicType.DOUBLE, context);
        } else if (other instanceof UntypedAtomicValue) {
            return value.convert(BuiltInAtomicType.STRING, context);
        } else {
            return value.convert(other.getPrimitiveType(), context);
        }
    }
}
