(distinct-values(//author), count(//book), sum(//@year), avg(//@price), max(//@year),
 min(//title/string()), sum(()), count(distinct-values((1, 1.0, "1"))), max((3, 1, 2)),
 index-of((1, 2, 1), 1), reverse(1 to 3), remove((1, 2, 3), 2), insert-before((1, 3), 2, 2),
 exists(//tag), empty(//nothing), string-join(for $t in distinct-values(//tag) order by $t return $t, ","))
