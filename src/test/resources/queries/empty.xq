declare variable $n external;
(concat(data(/library/@y), min(/library/@y), avg(/library/@y), round(/library/@y), base-uri(/library/@y),
   document-uri(/library/@y), resolve-uri(/library/@y), year-from-date(/library/@y),
   adjust-date-to-timezone(/library/@y), local-name-from-QName(/library/@y), prefix-from-QName(/library/@y), "x"),
 concat(codepoint-equal(/library/@y, "a"), "Z"), translate(/library/@y, "a", "b"), translate(/library/@y, string($n), "b"),
 lang(/library/@y, /library), doc-available(/library/@y), resolve-QName(/library/@y, /library),
 count(collection(tokenize(string($n), ",")[2])))
