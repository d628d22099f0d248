/*
 * Generates Java for fn:QName from a namespace argument and a lexical name argument. Both are
 * compiled to character sequences and turned into Strings unless they already are. If the lexical
 * name is a string literal that splits at compile time, the prefix and local part are emitted as
 * constants. Otherwise generated code splits and checks the name at run time with the
 * configuration's name checker.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.QNameFn;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class QNameFnCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        QNameFn exp = (QNameFn)expr;
        Expression nsArg = exp.getArguments()[0];
        Expression lexArg = exp.getArguments()[1];
        Value lexVal = (lexArg instanceof Literal ? ((Literal)lexArg).getValue() : null);

        int num = compiler.getUniqueNumber();
        String nsVar = compiler.compileToCharSequence(nsArg);
        // A literal "null" or text already known to be a String is used as is; anything else gets
        // a toString() call.
        if (!(isString(nsVar, compiler) || nsVar.equals("null"))) {
            nsVar = nsVar + ".toString()";
        }

        String lexVar = compiler.compileToCharSequence(lexArg);
        if (!(isString(lexVar, compiler) || lexVar.equals("null"))) {
            lexVar = lexVar + ".toString()";
        }

        String partsVar = "parts" + num;
        String resultVar = "qname" + num;
        String checkerVar = "checker" + num;
        // The checker variable is declared on both paths, though only the run-time construction
        // passes it to the constructor.
        compiler.declare(NameChecker.class, checkerVar, "config.getNameChecker()", true);
        String partsExp = checkerVar + ".checkQNameParts(" + lexVar + ")";
        if (lexVal instanceof StringValue) {
            // Splitting at compile time turns a literal such as "x:item" into the constants "x"
            // and "item"; if the literal is not a valid QName, the exception leads to run-time
            // evaluation instead.
            try {
                String[] parts = compiler.getConfiguration().getNameChecker()
                        .getQNameParts(((StringValue)lexVal).getStringValueCS());
                compiler.declare(QNameValue.class, resultVar,
                        "new QNameValue(" + compiler.javaEscape(parts[0]) + ", " + nsVar + ", " +
                            compiler.javaEscape(parts[1])+", " +
                            "BuiltInAtomicType.QNAME, " +
                            "config.getNameChecker())",
                    true);
                return resultVar;
            } catch (QNameException err) {
                // fall through and do run-time evaluation
            }

        }

        // checkQNameParts validates the lexical name at run time and returns the prefix at index 0
        // and the local part at index 1.
        compiler.declare(String[].class, partsVar, partsExp, true);
        compiler.declare(QNameValue.class, resultVar,
                    "new QNameValue(" + partsVar + "[0], " +
                    nsVar + ", " +
                    partsVar + "[1], " +
                    "BuiltInAtomicType.QNAME, " +
                    checkerVar + ")",
                true);
        return resultVar;
    }

    /**
     * Judges only from the generated text: a quoted literal, a variable the compiler knows as a
     * String, or a getStringValue() call.
     */
    private boolean isString(String var, CompilerService compiler) {
        return var.charAt(0) == '\"' ||
                compiler.isInstance(var, String.class) ||
                var.endsWith(".getStringValue()");
    }
}
