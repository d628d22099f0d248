declare variable $n external;
declare function local:at($t, $i) { $t[number($i)] };
((1 to 5)[position() * 0 + xs:double($n) - 3.5], (1 to 5)[if (. = xs:integer($n)) then () else 2],
 local:at(//book/string(@id), xs:double($n) - 2.5), tokenize(concat($n, ',6'), ',')[2][last()],
 for $t in //book/(if (position() = xs:integer($n) - 3) then @id else ()) return string($t),
 //book/(for $t in @id/(if (position() = xs:integer($n) - 4) then string(.) else ()) return $t),
 for $t in //book/(concat(position(), "/", last())) return concat($t, $n),
 for $t in (//book)[xs:integer($n) - 3]/(concat(position(), "/", last())) return concat($t, $n),
 for $t in (//book)[xs:integer($n) - 3]/(if (position() = last()) then @id else ()) return string($t),
 (//book)[xs:integer($n) - 3]/concat(last(), "x"), count((//book)[xs:integer($n) - 3]/(if (position() = last()) then @id else ())))
