package com.welromex.expr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.AtomicComparer;

/**
 * Stand-in for the licensed edition's lookup of a value in an indexed variable. The unlicensed
 * configuration never creates one; it exists so that the compiler registered for it can be built.
 */
public abstract class IndexedLookupExpression extends Expression {

    public abstract Expression getBaseExpression();

    public abstract Expression getLookupExpression();

    public abstract AtomicComparer getAtomicComparer();
}
