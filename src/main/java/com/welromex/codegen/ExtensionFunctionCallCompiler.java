/*
 * Compiles calls to Java extension functions into generated source. compileRawCall builds the call
 * text for a constructor, a method or a field access, converting each argument with its
 * PJConverter. It declares a result variable of the target's return class and assigns it inside a
 * try block that rethrows any Exception as an XPathException. compileToIterator and compileToItem
 * then adapt that raw result to an iterator or an item, depending on the return class.
 */
package com.welromex.codegen;

import com.welromex.expr.JavaExtensionFunctionCall;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.Value;

/**
* Compile calls to Java extension functions
*/
public class ExtensionFunctionCallCompiler extends SequenceExpressionCompiler {

/**
 * The first matching return-class check decides the adaptation. A SequenceIterator result is
 * returned unchanged, with no extra variable, and other Java types pass through the result
 * JPConverter.
 */
public String compileToIterator(CompilerService compiler, Expression expr) {
    JavaExtensionFunctionCall exp = (JavaExtensionFunctionCall)expr;
    int n = compiler.getUniqueNumber();
    String resultVar = compileRawCall(exp, n, compiler);
    String iterResult = "resultIterator" + n;
    String iterExp;
    if (Value.class.isAssignableFrom(exp.getReturnClass())) {
        iterExp = resultVar + ".iterate()";
    } else if (ValueRepresentation.class.isAssignableFrom(exp.getReturnClass())) {
        iterExp = "Value.asIterator(" + resultVar + ")";
    } else if (SequenceIterator.class.isAssignableFrom(exp.getReturnClass())) {
        return resultVar;
    } else {
        JPConverter jp = exp.getResultConverter();
        iterExp = "Value.asIterator(" + jp.compile(resultVar, compiler) + ")";
    }
    compiler.declare(SequenceIterator.class, iterResult, iterExp, true);
    return iterResult;
}

private String compileRawCall(JavaExtensionFunctionCall exp, int n, CompilerService compiler) {
    net.sf.saxon.expr.Expression[] arguments = exp.getArguments();
    String[] argVars = new String[arguments.length];
    String resultVar = "extResult" + n;
    for (int i=0; i<arguments.length; i++) {
        // All arguments are compiled before the call text is built, so their declarations come
        // before the try block.
        argVars[i] = compiler.compileToValueRepresentation(arguments[i]);
    }
    FastStringBuffer call = new FastStringBuffer(FastStringBuffer.SMALL);
    AccessibleObject theMethod = exp.getTargetMethod();
    if (theMethod instanceof java.lang.reflect.Constructor) {
        call.append("new ");
        call.append(exp.getTargetClass().getName());
        call.append('(');
        // Constructor parameter types line up one-to-one with the arguments, so index i is used
        // directly.
        for (int i=0; i<arguments.length; i++) {
            call.append(processArgument(compiler, argVars[i],
                    ((Constructor)theMethod).getParameterTypes()[i],
                    exp.getArgumentConverters()[i]));
            if (i != arguments.length-1) call.append(", ");
        }
        call.append(')');
    } else if (theMethod instanceof java.lang.reflect.Method) {
        boolean isStatic = Modifier.isStatic(((Method)theMethod).getModifiers());
        Class[] theParameterTypes = ((Method)theMethod).getParameterTypes();
        // A leading XPathContext parameter is filled from the compiler's context variable rather
        // than from an XPath argument.
        boolean usesContext = theParameterTypes.length > 0 &&
                theParameterTypes[0] == XPathContext.class;
        int firstArg;
        // Process the base argument, for instance methods
        if (isStatic) {
            call.append(exp.getTargetClass().getName());
            firstArg = 0;
        } else {
            // For instance methods, argument 0 is the receiver, converted to the target class; the
            // parameter list starts from argument 1.
            call.append(processArgument(compiler, argVars[0],
                    exp.getTargetClass(),
                    exp.getArgumentConverters()[0]));
            firstArg = 1;
        }
        call.append('.');
        call.append(((Method)theMethod).getName());
        call.append('(');
        // Add a context argument if required
        if (usesContext) {
            call.append(compiler.getContextVariableName());
            if (arguments.length > firstArg) {
                call.append(", ");
            }
        }
        // The context parameter, if present, shifts the remaining parameter types by one
        int paramOffset = usesContext ? 1 : 0;
        // Worked example: an instance method with parameters (XPathContext, A, B) and XPath
        // arguments [obj, a, b] gives firstArg 1 and offset 1. Then i=1 maps to parameter 1-1+1=1
        // (A), and i=2 maps to B.
        for (int i=firstArg; i<arguments.length; i++) {
            call.append(processArgument(compiler, argVars[i],
                    ((Method)theMethod).getParameterTypes()[i-firstArg+paramOffset],
                    exp.getArgumentConverters()[i]));
            if (i != arguments.length-1) call.append(", ");
        }
        call.append(')');
    } else if (theMethod instanceof java.lang.reflect.Field) {
        boolean isStatic = Modifier.isStatic(((Field)theMethod).getModifiers());
        if (isStatic) {
            call.append(exp.getTargetClass().getName());
        } else {
            // For an instance field, the receiver's variable text is used as is, without a
            // converter.
            call.append(argVars[0]);
        }
        call.append('.');
        call.append(((Field)theMethod).getName());
    }
    // Declared without an initializer so the assignment can sit inside the try block, while the
    // variable stays in scope after it.
    compiler.declare(exp.getReturnClass(), resultVar, null, false);
    compiler.emit("try {");
    compiler.assign(resultVar, call.toString());
    compiler.emit("} catch (Exception e) {");
    compiler.emit("throw new XPathException(e);");
    compiler.emit("}");
    return resultVar;
}

private String processArgument(CompilerService compiler, String argVar, Class targetClass, PJConverter pj) {
    return pj.compile(argVar, targetClass, compiler);
}

/**
 * Results whose class is already an Item are returned directly. Others go through the result
 * JPConverter and then Value.asItem into a new variable.
 */
public String compileToItem(CompilerService compiler, Expression expr) {
    JavaExtensionFunctionCall exp = (JavaExtensionFunctionCall)expr;
    int n = compiler.getUniqueNumber();
    String resultVar = compileRawCall(exp, n, compiler);
    if (Item.class.isAssignableFrom(exp.getReturnClass())) {
        return resultVar;
    } else {
        String itemResult = "resultItem" + n;
        JPConverter jp = exp.getResultConverter();
        String itemExp = "Value.asItem(" + jp.compile(resultVar, compiler) + ")";
        compiler.declare(Item.class, itemResult, itemExp, true);
        return itemResult;
    }
}



}
