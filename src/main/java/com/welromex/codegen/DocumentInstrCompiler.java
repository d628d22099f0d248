/*
 * Generates Java source that builds a new document node. A minor context is created, and its
 * output is redirected into a TinyBuilder. The content expression is compiled to push events into
 * that context's receiver between startDocument and endDocument, and the builder's root becomes
 * the result. The new context and outputter variables are pushed onto the compiler's stacks for
 * the duration, so nested generated code writes to the new tree. They are popped before returning,
 * the outputter first.
 */
package com.welromex.codegen;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * Compiler for the DocumentInstr expression
 */

public class DocumentInstrCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler,
                                Expression exp) {
        DocumentInstr expr = (DocumentInstr)exp;
        int n = compiler.getUniqueNumber();
        String resultVar = "doc" + n;
        final int validation = expr.getValidationMode();
        final String pipeVar = "pipe" + n;

        compiler.emitComment("create document node");
        // Output is redirected on this new context rather than on the enclosing one, whose
        // variable name is read here before the push.
        compiler.declare(XPathContext.class, "c" + n, compiler.getContextVariableName() + ".newMinorContext()", true);
        // From here until popContextVariable, getContextVariableName() returns c<n>, so every
        // expression generated below refers to the new context.
        compiler.pushContextVariable("c" + n);
        compiler.declare(TinyBuilder.class, "builder" + n, "new TinyBuilder()", false);
        compiler.emit("builder"+n+".setBaseURI(" + CompilerService.javaEscape(expr.getBaseURI()) + ");");

        compiler.declare(PipelineConfiguration.class, "pipe" + n, compiler.getContextVariableName() +
                ".getController().makePipelineConfiguration();", true);
        compiler.emit(pipeVar + ".setHostLanguage(Configuration.XQUERY);");
        compiler.emit("builder" + n + ".setPipelineConfiguration(" + pipeVar + ");");

        String schemaTypeVar;
        if (expr.getSchemaType() == null) {
            schemaTypeVar = "null";
        } else {
            String ncVar = compiler.declareNameCode(expr.getSchemaType().getFingerprint());
            schemaTypeVar = "config.getSchemaType(" + ncVar + ")";
        }
        // Makes the builder the context's output destination, passing the instruction's validation
        // mode. The schema type argument is the type looked up from its fingerprint when one is
        // set, or the literal null otherwise.
        compiler.emit("c" + n + ".changeOutputDestination(builder" + n +
                ", false, " + validation + ", " + schemaTypeVar + ");");
        compiler.declare(SequenceReceiver.class, "out" + n, "c" + n + ".getReceiver()", true);

        // Content compiled by compilePush writes to out<n> until popOutputterVariable. The
        // open/startDocument and endDocument/close calls bracket it and must stay in this order.
        compiler.pushOutputterVariable("out" + n);
        compiler.emit("out"+n+".open();");
        compiler.emit("out"+n+".startDocument(0);");
        compiler.compilePush(expr.getContentExpression());
        compiler.emit("out"+n+".endDocument();");
        compiler.emit("out"+n+".close();");
        compiler.popOutputterVariable();
        // Read only after close, so the builder has received every event of the document before
        // its root is taken.
        compiler.declare(DocumentInfo.class, resultVar, "(DocumentInfo)builder"+n+".getCurrentRoot()", true);

        compiler.popContextVariable();
        return resultVar;
    }
}
