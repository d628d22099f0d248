declare variable $n external;
declare function local:in($k as xs:integer?) { $k = (1 to 5) };
declare function local:ge($d as xs:double) { $d ge 5 };
(//book/@year = 2005, //book/@year = (1, 2), //author = //tag, "a" < "b", 3 = 3.0,
 //book/@price > 20, 2 eq 2, "x" ne "y", xs:date("2024-01-01") lt xs:date("2024-02-01"),
 //book[1] is //book[1], //book[1] << //book[2], (1, 2, 3) != 2, //@year >= "2005",
 //title = ("Algebra", "Nope"), 5 > //book/@price, deep-equal((1, "a"), (1, "a")),
 local:in(xs:integer($n)[. > 10]), xs:integer($n) * 858993459 + 2 = (1 to 5), local:ge(number(concat($n, 'x'))))
