package com.welromex.expr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.PatternFinder;

/**
 * Stand-in for the licensed edition's key match pattern that finds its nodes with a path
 * expression. The unlicensed configuration never creates one.
 */
public abstract class PathFinder implements PatternFinder {

    public abstract Expression getSelectionExpression();
}
