declare variable $n external;
declare function local:at($t, $i) { $t[number($i)] };
((1 to 5)[position() * 0 + xs:double($n) - 3.5], (1 to 5)[if (. = xs:integer($n)) then () else 2],
 local:at(//book/string(@id), xs:double($n) - 2.5), tokenize(concat($n, ',6'), ',')[2][last()])
