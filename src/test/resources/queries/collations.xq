declare variable $n external;
declare variable $c := "http://saxon.sf.net/collation?lang=en;strength=primary";
(compare("a", "B", $c), compare("abc", "ABC", "http://saxon.sf.net/collation?lang=en;strength=primary"),
 for $x in ("b", "A", "a", "C") order by $x collation "http://saxon.sf.net/collation?lang=en;strength=primary" return $x,
 distinct-values(("a", "A", "b"), "http://saxon.sf.net/collation?lang=en;strength=primary"),
 contains("ABC", "b", "http://saxon.sf.net/collation?lang=en;strength=primary"),
 compare($n, "x"),
 contains(concat("ab", $n), "B", "http://saxon.sf.net/collation?lang=en;strength=primary"),
 index-of(("a", string($n)), "A", "http://saxon.sf.net/collation?lang=en;strength=primary"),
 if (ends-with(concat("ab", $n), "B5", concat($c, substring($n, 2)))) then "e" else "-")
