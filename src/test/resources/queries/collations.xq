declare variable $c := "http://saxon.sf.net/collation?lang=en;strength=primary";
(compare("a", "B", $c), compare("abc", "ABC", "http://saxon.sf.net/collation?lang=en;strength=primary"),
 for $x in ("b", "A", "a", "C") order by $x collation "http://saxon.sf.net/collation?lang=en;strength=primary" return $x,
 distinct-values(("a", "A", "b"), "http://saxon.sf.net/collation?lang=en;strength=primary"),
 contains("ABC", "b", "http://saxon.sf.net/collation?lang=en;strength=primary"))
