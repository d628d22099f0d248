declare variable $n external;
declare function local:fact($n as xs:integer) as xs:integer {
  if ($n le 1) then 1 else $n * local:fact($n - 1)
};
declare function local:sum($s as xs:integer*, $acc as xs:integer) as xs:integer {
  if (empty($s)) then $acc else local:sum(subsequence($s, 2), $acc + $s[1])
};
declare function local:rev($s as item()*) as item()* {
  if (empty($s)) then () else (local:rev(subsequence($s, 2)), $s[1])
};
declare function local:last($s as xs:integer*, $k as xs:integer*) as xs:integer* {
  if (empty($s)) then $k else local:last(subsequence($s, 2), (7, 8))
};
declare function local:wrap($x as xs:string) as element() { <w>{$x}</w> };
declare function local:uri($v) { $v instance of xs:anyURI };
(local:fact(10), local:sum(1 to 5000, 0), local:rev(("a","b","c")), local:wrap("z"), local:last(1 to xs:integer($n), ()),
 local:uri(namespace-uri-for-prefix(substring-before(name(/library/*[last()]), ":"), /library)),
 subsequence(//book/string(@id), 4294967292 + xs:integer($n)))
