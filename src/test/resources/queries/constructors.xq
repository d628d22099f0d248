declare namespace a = "urn:a";
declare default element namespace "urn:d";
<a:root xmlns:b="urn:b" a:att="1">
  <child b:x="{1 + 1}">text {"inner"} <!--c--></child>
  {element { concat("dyn", 1) } { attribute { "q" } { "v" }, "body" },
   element a:named { text { "t" } },
   processing-instruction pi { "data" },
   comment { "made" },
   document { <inside/> }/*}
  <empty/>
</a:root>
