package com.welromex.deploy;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * A value whose items are delivered by an iterator in the generated code. It is meant to be read
 * once: the first read takes the iterator itself, and any later read starts again from a copy
 * of it.
 */

public class CompiledClosure extends Value {

    private final SequenceIterator base;
    private final int cardinality;
    private boolean used = false;

    /**
     * Create a closure
     * @param base the iterator that delivers the items, not yet read
     * @param primitiveType the primitive type of the items, as known statically
     * @param cardinality the cardinality of the sequence, as known statically
     */

    public CompiledClosure(SequenceIterator base, int primitiveType, int cardinality) {
        this.base = base;
        this.cardinality = cardinality;
    }

    public SequenceIterator iterate() throws XPathException {
        if (used) {
            return base.getAnother();
        }
        used = true;
        return base;
    }

    /**
     * The static cardinality is returned, so asking for it does not read the iterator.
     */

    public int getCardinality() {
        return cardinality;
    }
}
