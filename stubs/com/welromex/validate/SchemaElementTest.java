package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the licensed edition's schema-element() test. The unlicensed configuration loads
 * no schemas, so none is created at run time. This one matches elements named as the head
 * declaration, without substitution groups.
 */
public class SchemaElementTest extends NodeTest {

    private final int headFingerprint;

    public SchemaElementTest(ElementDecl head) {
        headFingerprint = head.getFingerprint();
    }

    public int getHeadFingerprint() {
        return headFingerprint;
    }

    public boolean matches(int nodeKind, int fingerprint, int annotation) {
        return nodeKind == Type.ELEMENT && (fingerprint & NamePool.FP_MASK) == headFingerprint;
    }

    public double getDefaultPriority() {
        return 0;
    }
}
