package com.welromex.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * Stand-in for the licensed edition's indexed sequence, which the unlicensed configuration never
 * asks for. Every generated class imports it. It holds the items in memory and answers
 * {@link #findItems} by a plain scan instead of an index.
 */
public class IndexedValue extends Value {

    private final SequenceExtent items;

    public IndexedValue(SequenceIterator base) throws XPathException {
        items = new SequenceExtent(base);
    }

    public SequenceIterator iterate() {
        return items.iterate();
    }

    /**
     * Return the items, in order, whose use-key values compare equal to any of the search values.
     * With convertUntypedToOther an untypedAtomic key is cast to the type of the search value.
     * With firstOnly the scan stops at the first match.
     */
    public SequenceIterator findItems(SequenceIterable use, SequenceIterator search, boolean convertUntypedToOther,
                                      boolean firstOnly, AtomicComparer comparer, XPathContext context) throws XPathException {
        List<AtomicValue> wanted = new ArrayList<AtomicValue>();
        for (Item s; (s = search.next()) != null; ) {
            wanted.add((AtomicValue)s);
        }
        List<Item> found = new ArrayList<Item>();
        AtomicComparer comp = comparer.provideContext(context);
        XPathContext c2 = context.newMinorContext();
        for (int i = 0; i < items.getLength() && !(firstOnly && !found.isEmpty()); i++) {
            Item item = items.itemAt(i);
            SequenceIterator focus = SingletonIterator.makeIterator(item);
            focus.next();
            c2.setCurrentIterator(focus);
            SequenceIterator keys = use.iterate(c2);
            boolean match = false;
            for (Item k; !match && (k = keys.next()) != null; ) {
                for (AtomicValue w : wanted) {
                    AtomicValue key = (AtomicValue)k;
                    if (convertUntypedToOther && key instanceof UntypedAtomicValue) {
                        key = key.convert(w.getPrimitiveType(), context);
                    }
                    if (comp.comparesEqual(key, w)) {
                        match = true;
                        break;
                    }
                }
            }
            if (match) {
                found.add(item);
            }
        }
        return new ListIterator(found);
    }
}
