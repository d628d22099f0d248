package com.welromex.expr;

import java.lang.reflect.AccessibleObject;

import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;

/**
 * Stand-in for the licensed edition's call on a Java method bound through a "java:" namespace.
 * The unlicensed configuration refuses such calls, so it never creates one; it exists so that the
 * compiler registered for it can be built.
 */
public abstract class JavaExtensionFunctionCall extends FunctionCall {

    public abstract AccessibleObject getTargetMethod();

    public abstract Class getTargetClass();

    public abstract Class getReturnClass();

    public abstract PJConverter[] getArgumentConverters();

    public abstract JPConverter getResultConverter();
}
