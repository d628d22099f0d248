for $i in (1, 2) return concat($i, 'a"}', "it's {")
