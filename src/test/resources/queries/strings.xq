declare variable $n external;
let $s := "The quick brown fox"
return (upper-case($s), lower-case($s), substring($s, 5, 5), string-length($s),
  contains($s, "quick"), starts-with($s, "The"), ends-with($s, "fox"),
  substring-before($s, " "), substring-after($s, "brown "), translate($s, "abc", "ABC"),
  normalize-space("  a   b  "), concat("x", 1, "y"), string-join(tokenize($s, "\s+"), "|"),
  replace($s, "(\w+) (\w+)", "$2 $1"), matches($s, "^T.*x$"), matches($s, "QUICK", "i"),
  codepoints-to-string(string-to-codepoints("abc")), compare("a", "b"), escape-html-uri("a b"),
  encode-for-uri("a b/c"), string(<e>mixed <b>content</b></e>), normalize-unicode("abc"),
  some $i in string-join(tokenize(concat($n, ",b"), ","), "-") satisfies $i = "5-b")
