package com.welromex.expr;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;

/**
 * Stand-in for the licensed edition's filter expression over an indexed variable. The unlicensed
 * configuration never creates one; it exists so that the compiler registered for it can be built.
 */
public abstract class IndexedFilterExpression extends Expression {

    public abstract ComparisonExpression getFilter();

    public abstract VariableReference getBaseExpression();

    public abstract Expression getUseExpression();

    public abstract Expression getSearchExpression();
}
