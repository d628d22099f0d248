package com.welromex.deploy;

import net.sf.saxon.value.AtomicValue;

/**
 * A comparison between two atomic values, generated as an anonymous subclass for each general
 * comparison whose operands may both hold several items, and applied by
 * {@link CompiledUserQuery#generalCompare}.
 */

public abstract class SimpleAtomicComparer {

    /**
     * Compare two atomic values
     * @param v0 the value from the first operand
     * @param v1 the value from the second operand
     * @return true if the comparison holds
     */

    public abstract boolean compare(AtomicValue v0, AtomicValue v1);
}
