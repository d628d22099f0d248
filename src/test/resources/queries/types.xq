declare variable $n external;
declare function local:opt($x as xs:anyAtomicType?) { $x instance of xs:integer? };
declare function local:item($x) { $x instance of item() };
declare function local:dbl($x as xs:decimal?) as xs:double? { $x };
declare function local:kind($x as item()) as xs:string {
  typeswitch ($x)
    case xs:integer return "integer"
    case xs:string return "string"
    case element(book) return "book"
    case element() return "element"
    default return "other"
};
(for $x in (1, "s", //book[1], //title[1], 2.5) return local:kind($x),
 some $b in //book satisfies $b/@year > 2010, every $b in //book satisfies $b/title,
 3 instance of xs:integer, "3" instance of xs:integer, (1, 2) instance of xs:integer+,
 //book instance of element()*, "5" castable as xs:integer, xs:string(5) treat as xs:string,
 if (//book[4]) then "yes" else "no",
 local:opt(string($n)), local:item(string($n)), count(/*/element(*, xs:anyType)), local:dbl(xs:decimal($n)[. > 10]))
