declare variable $n external;
declare function local:int($i as item()) as xs:boolean { $i castable as xs:integer };
declare function local:any($x) { $x castable as xs:integer };
declare function local:opt($x as xs:string?) { $x castable as xs:integer? };
(local:int(<a>5</a>), local:int(<a>x</a>), local:int(7), local:int(attribute b { "8" }),
 local:any(/library/@y), local:opt($n[. = 'none']))
