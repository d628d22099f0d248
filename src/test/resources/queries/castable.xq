declare function local:int($i as item()) as xs:boolean { $i castable as xs:integer };
(local:int(<a>5</a>), local:int(<a>x</a>), local:int(7), local:int(attribute b { "8" }))
