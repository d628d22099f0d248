package com.welromex.expr.ee;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;

/**
 * Stand-in for the licensed edition's optimized general comparison. The unlicensed configuration
 * never creates one; it exists so that the compiler registered for it can be built.
 */
public abstract class GeneralComparisonEE extends GeneralComparison {

    protected GeneralComparisonEE(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }
}
