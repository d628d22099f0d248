package com.welromex.deploy;

import net.sf.saxon.expr.EvaluableItem;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.Value;

/**
 * A value of at most one item, evaluated on first use and kept.
 */

public class ItemClosure extends Value {

    private EvaluableItem expression;
    private XPathContext context;
    private Item item = null;

    /**
     * Create the closure
     * @param expression evaluates the item (null for an empty sequence)
     * @param context the context in which it is evaluated
     * @param primitiveType the primitive type of the item, as known statically
     */

    public ItemClosure(EvaluableItem expression, XPathContext context, int primitiveType) {
        this.expression = expression;
        this.context = context;
    }

    public SequenceIterator iterate() throws XPathException {
        if (expression != null) {
            item = expression.evaluateItem(context);
            expression = null;
            context = null;
        }
        return SingletonIterator.makeIterator(item);
    }
}
