declare variable $n external;
for $b at $i in //book
let $a := $b/author
where count($a) ge 1 and $b/@year > 1990
order by string($b/title) descending, $i
return <r pos="{$i}" n="{$n}">{string($b/title), count($a)}</r>
