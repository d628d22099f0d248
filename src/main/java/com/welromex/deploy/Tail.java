package com.welromex.deploy;

import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * The items of a value from a given position to the end.
 */

public class Tail extends Value {

    private final Value base;
    private final int start;

    private Tail(Value base, int start) {
        this.base = base;
        this.start = start;
    }

    /**
     * Make the tail of a value
     * @param base the value
     * @param start the 0-based position of the first item to keep
     * @return the value holding the items of base from position start
     */

    public static Value make(Value base, int start) {
        return new Tail(base, start);
    }

    public SequenceIterator iterate() throws XPathException {
        return TailIterator.make(base.iterate(), start + 1);
    }
}
