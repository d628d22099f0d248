package com.welromex.codegen;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Compiler for the copy-of instruction
 */
public class CopyOfCompiler extends PushExpressionCompiler {

    /**
     * Compile as an instruction that writes results to a push outputter
     *
     * @param compiler the compilation context
     * @param expr     the expression to be compiled
     */

    @Override
    public void compilePush(final CompilerService compiler, final Expression expr) {

        // Static analysis of the select type decides whether the node-kind dispatch happens now or
        // in the generated code.
        final CopyOf exp = (CopyOf) expr;
        final Expression select = exp.getSelectExpression();
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType itemType = select.getItemType(th);
        final boolean isAtomic = th.isSubType(itemType, BuiltInAtomicType.ANY_ATOMIC);
        final boolean isNode = th.isSubType(itemType, Type.NODE_TYPE);
        // True when the static type is neither all nodes nor all atomic values, such as item();
        // the generated code must then test each item at run time.
        final boolean either = !isNode && !isAtomic;
        // XS_ANY_ATOMIC_TYPE stands for atomic values (and for mixed sequences, which take the other path)
        final int kind = isNode ? itemType.getPrimitiveType() : StandardNames.XS_ANY_ATOMIC_TYPE;
        final boolean mustBeDocumentOrElement = exp.isDocumentOrElementRequired();
        // True when every item is known to be atomic or of one listed node kind. A generic node
        // type has a primitive type outside this list, so it falls through to the run-time switch.
        final boolean singleKind = isAtomic || kind == Type.DOCUMENT || kind == Type.ELEMENT ||
                kind == Type.ATTRIBUTE || kind == Type.TEXT || kind == Type.COMMENT ||
                kind == Type.PROCESSING_INSTRUCTION || kind == Type.NAMESPACE;
        final boolean copyNamespaces = exp.isCopyNamespaces();

        // Called once per item of the select sequence, with the name of the Java variable holding
        // that item.
        LoopAction action = new LoopAction() {
            public void compileAction(final CompilerService compiler, final String itemVar) {
                // With a single known kind, exactly one copy routine is emitted and no run-time
                // kind test is generated.
                if (singleKind) {
                    switch (kind) {
                        case StandardNames.XS_ANY_ATOMIC_TYPE:
                            compileAtomicCopy(compiler, itemVar);
                            break;
                        case Type.DOCUMENT:
                            compileDocumentCopy(compiler, exp, itemVar, copyNamespaces);
                            break;
                        case Type.ELEMENT:
                            compileElementCopy(compiler, exp, itemVar, copyNamespaces);
                            break;
                        case Type.ATTRIBUTE:
                            compileAttributeCopy(compiler, itemVar);
                            break;
                        case Type.TEXT:
                            compileTextCopy(compiler, itemVar);
                            break;
                        case Type.COMMENT:
                            compileCommentCopy(compiler, itemVar);
                            break;
                        case Type.PROCESSING_INSTRUCTION:
                            compileProcessingInstructionCopy(compiler, itemVar);
                            break;
                        case Type.NAMESPACE:
                            compileNamespaceCopy(compiler, itemVar);
                            break;
                    }
                } else {
                    if (either) {
                        // Opens a generated if; its else is emitted further down and it is closed
                        // at the end, so these three emits must stay in step.
                        compiler.emit("if (" + itemVar + " instanceof NodeInfo) {");
                    }
                    if (either || isNode) {
                        // Each case body is wrapped in braces so that variables declared by a copy
                        // routine, such as a validator outputter, stay local to that case.
                        compiler.emit("switch (((NodeInfo)" + itemVar + ").getNodeKind()) {");
                        compiler.emit("case Type.DOCUMENT: {");
                        compileDocumentCopy(compiler, exp, itemVar, copyNamespaces);
                        compiler.emit("break;");
                        compiler.emit("}");

                        compiler.emit("case Type.ELEMENT: {");
                        compileElementCopy(compiler, exp, itemVar, copyNamespaces);
                        compiler.emit("break;");
                        compiler.emit("}");

                        compiler.emit("case Type.ATTRIBUTE: {");
                        // When the instruction requires a document or element, each other node
                        // kind gets a generated XQTY0030 error in place of a copy.
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError(
                                    "validate{} expression cannot be applied to an attribute node", "XQTY0030");
                        } else {
                            compileAttributeCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");

                        compiler.emit("case Type.TEXT: {");
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError(
                                    "validate{} expression cannot be applied to a text node", "XQTY0030");
                        } else {
                            compileTextCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");

                        compiler.emit("case Type.COMMENT: {");
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError(
                                    "validate{} expression cannot be applied to a comment node", "XQTY0030");
                        } else {
                            compileCommentCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");

                        compiler.emit("case Type.PROCESSING_INSTRUCTION: {");
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError(
                                    "validate{} expression cannot be applied to a processing instruction node", "XQTY0030");
                        } else {
                            compileProcessingInstructionCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");

                        compiler.emit("case Type.NAMESPACE: {");
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError(
                                    "validate{} expression cannot be applied to a namespace node", "XQTY0030");
                        } else {
                            compileNamespaceCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");
                        // Closes the generated switch.
                        compiler.emit("}");
                    }

                    if (either) {
                        compiler.emit("} else {");
                    }
                    // Atomic items reach this code either from the else branch of the instanceof
                    // test or because the static type is atomic.
                    if (either || isAtomic) {
                        compileAtomicCopy(compiler, itemVar);
                    }

                    if (either) {
                        compiler.emit("}");
                    }
                }
            }
        };

        // Evaluates the select expression as a loop and applies the action to each item in turn.
        compiler.compileAsLoop(select, action);
    }


    /**
     * Compile a document copy
     *
     * @param compiler       the compilation context
     * @param exp            the expression being compiled
     * @param itemVar        the name of the variable holding the node being copied
     * @param copyNamespaces true if namespaces are to be copied
     */

    private void compileDocumentCopy(CompilerService compiler, CopyOf exp, String itemVar, boolean copyNamespaces) {
        // The validator is pushed before the copy is emitted, so the copy writes into the
        // validating outputter rather than the original one.
        boolean needToPopOutputter = prepareValidator(compiler, exp, itemVar, false);
        String ns = copyNamespaces ? "CopyOptions.ALL_NAMESPACES" : "0";
        compiler.emit("try {");
        compiler.emit(compiler.cast(itemVar, NodeInfo.class) + ".copy(" +
                compiler.getOutputterVariableName() + ", " + ns + ", 0);");
        // A namespace-sensitive value that cannot be copied is rethrown with an error code that
        // depends on the host language: XTTE0950 for XSLT, XQTY0086 otherwise.
        compiler.emit("} catch (CopyNamespaceSensitiveException e) {");
        compiler.emit("e.setErrorCode(\"" + (compiler.isXSLT() ? "XTTE0950" : "XQTY0086") + "\");");
        compiler.emit("throw e;");
        compiler.emit("}");
        // Popping restores the original outputter for code emitted after this copy; it happens
        // only if prepareValidator pushed one.
        if (needToPopOutputter) {
            compiler.popOutputterVariable();
        }

    }

    /**
     * Compile an element copy.
     *
     * @param compiler     the compilation context
     * @param exp          the expression being compiled
     * @param itemVar        the name of the variable that holds the node being copied
     * @param copyNamespaces true if namespaces are to be copied
     */

    private void compileElementCopy(CompilerService compiler, CopyOf exp, String itemVar, boolean copyNamespaces) {
        // Same sequence as the document copy, but the validator is built from the element's name
        // code instead of the document's base URI.
        boolean needToPopOutputter = prepareValidator(compiler, exp, itemVar, true);
        // Namespace copying is the only copy option set; any other option value is 0.
        String ns = copyNamespaces ? "CopyOptions.ALL_NAMESPACES" : "0";
        compiler.emit("try {");
        compiler.emit(compiler.cast(itemVar, NodeInfo.class) + ".copy(" +
                compiler.getOutputterVariableName() + ", " + ns + ", 0);");
        compiler.emit("} catch (CopyNamespaceSensitiveException e) {");
        compiler.emit("e.setErrorCode(\"" + (compiler.isXSLT() ? "XTTE0950" : "XQTY0086") + "\");");
        compiler.emit("throw e;");
        compiler.emit("}");
        if (needToPopOutputter) {
            compiler.popOutputterVariable();
        }

    }

    /**
     * Prepare a validator to validate the resulting element or document, unless the
     * validation mode is preserve, in which case nothing is done
     *
     * @param compiler  the compilation context
     * @param exp       the copy-of expression being compiled
     * @param itemVar   the name of the node being copied
     * @param isElement true if an element is being copied, false if a document
     * @return true if an outputter was pushed
     */

    private boolean prepareValidator(CompilerService compiler, CopyOf exp, String itemVar, boolean isElement) {
        // The unique number keeps validator variables distinct within one generated method; for
        // example n = 7 gives "out7".
        int n = compiler.getUniqueNumber();
        String typeVar = null;
        SchemaType type = exp.getSchemaType();
        if (type != null) {
            typeVar = compiler.compileSchemaType(type);
        }
        boolean needToPopOutputter = false;
        String outVar = compiler.getOutputterVariableName();
        int valMode = exp.getValidationMode();
        // In preserve mode nothing is declared or pushed and false is returned, so the caller must
        // not pop.
        if (valMode != Validation.PRESERVE) {
            String out2Var = "out" + n;
            if (isElement) {
                // The element validator takes the current outputter, the copied node's name code,
                // the location id, the optional schema type and the validation mode.
                compiler.declare(SequenceReceiver.class, out2Var, "config.getElementValidator(" +
                        outVar + ", " + compiler.cast(itemVar, NodeInfo.class) +
                        ".getNameCode(), " + exp.getLocationId() + ", " +
                        (type == null ? "null" : typeVar) + ", " +
                        valMode + ")", false);
            } else {
                // The document validator is keyed by the copied node's base URI instead of a name.
                compiler.declare(Receiver.class, out2Var, "config.getDocumentValidator(" +
                        outVar + ", " + compiler.cast(itemVar, NodeInfo.class) + ".getBaseURI(), " +
                        valMode + ", Whitespace.NONE, " +
                        (type == null ? "null" : typeVar) + ", -1)", false);
            }
            // From here on, getOutputterVariableName() returns the validator variable until the
            // caller pops it.
            compiler.pushOutputterVariable(out2Var);
            needToPopOutputter = true;
            // If a validator was inserted in front of the outputter, wrap it in a TreeReceiver
            compiler.emit("if (" + out2Var + " != " + outVar + ") {");
            compiler.emit(out2Var + " = new TreeReceiver(" + out2Var + ");");
            compiler.emit(out2Var + ".setPipelineConfiguration(" + outVar + ".getPipelineConfiguration());");
            compiler.emit("}");

            // If the outputter has no system ID, take it from the base URI of the node being copied
            compiler.emit("if (" + out2Var + ".getSystemId() == null) {");
            compiler.emit(out2Var + ".setSystemId(" + compiler.cast(itemVar, NodeInfo.class) + ".getBaseURI()" + ");");
            compiler.emit("}");

        }
        return needToPopOutputter;
    }

    /**
     * Compile an attribute copy.
     *
     * @param compiler  the compilation context
     * @param itemVar       the name of the variable holding the attribute node being copied
     */

    private void compileAttributeCopy(CompilerService compiler, String itemVar) {
        compiler.emit("try {");
        // Only this option value differs between XSLT and other host languages.
        int options = (compiler.isXSLT() ? 0 : ReceiverOptions.REJECT_DUPLICATES);
        // The attribute is written with the xs:untypedAtomic annotation and its string value; the
        // source node's type annotation is not carried over.
        compiler.emit(compiler.getOutputterVariableName() + ".attribute(" +
                compiler.cast(itemVar, NodeInfo.class) + ".getNameCode(), " +
                "StandardNames.XS_UNTYPED_ATOMIC, " +
                compiler.cast(itemVar, NodeInfo.class) + ".getStringValueCS(), " +
                "0, " + options + ");");
        // An attribute written with no open start tag becomes an XPathException that keeps the
        // original error code's local part.
        compiler.emit("} catch (NoOpenStartTagException err) {");
        compiler.emit("XPathException e = new XPathException(err.getMessage());");
        compiler.emit("e.setErrorCode(err.getErrorCodeLocalPart());");
        compiler.emit("throw e;");
        compiler.emit("}");
    }

    /**
     * Compile a text copy
     *
     * @param compiler  the compilation context
     * @param itemVar   the name of the variable holding the text node being copied
     */

    private void compileTextCopy(CompilerService compiler, String itemVar) {
        // A text node is copied as character content built from its string value.
        compiler.emit(compiler.getOutputterVariableName() + ".characters(" +
                compiler.cast(itemVar, NodeInfo.class) + ".getStringValueCS(), 0, 0);");
    }

    /**
     * Compile a comment copy
     *
     * @param compiler  the compilation context
     * @param itemVar   the name of the variable holding the comment node being copied
     */

    private void compileCommentCopy(CompilerService compiler, String itemVar) {
        compiler.emit(compiler.getOutputterVariableName() + ".comment(" +
                compiler.cast(itemVar, NodeInfo.class) + ".getStringValueCS(), 0, 0);");
    }

    /**
     * Compile a processing instruction copy
     *
     * @param compiler  the compilation context
     * @param itemVar   the name of the variable holding the processing instruction node being copied
     */

    private void compileProcessingInstructionCopy(CompilerService compiler, String itemVar) {
        // The display name becomes the processing instruction's target and the string value
        // becomes its content.
        compiler.emit(compiler.getOutputterVariableName() + ".processingInstruction(" +
                compiler.cast(itemVar, NodeInfo.class) + ".getDisplayName(), " +
                compiler.cast(itemVar, NodeInfo.class) + ".getStringValueCS(), 0, 0" +
                ");");
    }

    /**
     * Compile a namespace copy
     *
     * @param compiler  the compilation context
     * @param itemVar   the name of the variable holding the namespace node being copied
     */

    private void compileNamespaceCopy(CompilerService compiler, String itemVar) {
        // Namespace nodes are copied with no options and get the same no-open-start-tag error
        // conversion as attributes.
        compiler.emit("try {");
        compiler.emit(compiler.cast(itemVar, NodeInfo.class) + ".copy( " +
                compiler.getOutputterVariableName() + ", " + 0 + ", " + 0 + ");");
        compiler.emit("} catch (NoOpenStartTagException err) {");
        compiler.emit("XPathException e = new XPathException(err.getMessage());");
        compiler.emit("e.setErrorCode(err.getErrorCodeLocalPart());");
        compiler.emit("throw e;");
        compiler.emit("}");
    }

    /**
     * Compile an atomic value copy
     *
     * @param compiler  the compilation context
     * @param itemVar   the name of the variable holding the atomic value being copied
     */

    private void compileAtomicCopy(CompilerService compiler, String itemVar) {
        // Atomic values are appended to the outputter as items, not converted to text.
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + itemVar + ", " +
                0 + ", " + 0 + ");");
    }


}
