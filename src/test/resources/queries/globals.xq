declare option saxon:default "'dflt'";
declare variable $n external;
declare variable $greeting as xs:string := "hello";
declare variable $books := //book;
declare variable $total := sum($books/@price);
declare variable $first := $books[1];
declare variable $ratio := $total div count($books);
($greeting, string($n), $total, $ratio, string($first/title), count($books), $books[2]/title/string())
