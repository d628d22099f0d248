package com.welromex.deploy;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

/**
 * A closure that can be read more than once: the items are read from the iterator on first use
 * and kept, and every read takes them from there.
 */

public class CompiledMemoClosure extends CompiledClosure {

    private SequenceExtent extent = null;

    public CompiledMemoClosure(SequenceIterator base, int primitiveType, int cardinality) {
        super(base, primitiveType, cardinality);
    }

    /**
     * Make a closure that is read once into one that can be read more than once
     * @param closure the closure, not yet read
     */

    public CompiledMemoClosure(CompiledClosure closure) throws XPathException {
        super(closure.iterate(), Type.ITEM, closure.getCardinality());
    }

    public SequenceIterator iterate() throws XPathException {
        if (extent == null) {
            extent = new SequenceExtent(super.iterate());
        }
        return extent.iterate();
    }
}
