declare variable $n external;
declare function local:f($x, $p, $l) { if ($p gt xs:integer($n)) then $x/@id else concat($x/@id, ':', $p, '/', $l) };
(//book[2]/title/string(), //book[last()]/@id/string(), //book[@price > 10][1]/title/string(),
 (//author)[position() = 2 to 3]/string(), //book[tag = 'math']/../book[1]/@year/string(),
 count(//node()), name(/*), //title[. = 'Zen']/following::title[1]/string(),
 //book[author][not(tag)]/title/string(), (//tag)[position() mod 2 = 1]/string(),
 //*:note/string(), /library/book[3]/preceding-sibling::book/@id/string(),
 //book/(if (position() = xs:integer($n) - 3) then title else ()),
 <r>{//book/(if (position() = xs:integer($n) - 3) then @id else ())}</r>,
 //book/local:f(., position(), last()), //book/string(last()),
 //book/(if (position() = last()) then title else ()))
