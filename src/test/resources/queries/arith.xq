(1 + 2 * 3, 7 div 2, 7 idiv 2, 7 mod 3, -(4), 2.5 * 4, 1e2 div 8, xs:float(1.5) + 1,
 round(2.5), floor(-1.5), ceiling(1.2), abs(-3), round-half-to-even(2.5), number("12") + 1,
 xs:date("2024-02-28") + xs:dayTimeDuration("P2D"),
 xs:dateTime("2024-01-01T10:00:00Z") - xs:dateTime("2023-12-31T08:30:00Z"),
 year-from-date(xs:date("2024-05-06")), month-from-dateTime(xs:dateTime("2024-05-06T01:02:03")),
 xs:yearMonthDuration("P1Y2M") * 2, xs:time("10:00:00") + xs:dayTimeDuration("PT90M"),
 adjust-date-to-timezone(xs:date("2024-01-01+05:00"), xs:dayTimeDuration("PT0H")),
 xs:integer("42") idiv 5, 10 * 0.1, sum(//@price), avg((1, 2, 4)), number(//book[1]/@id = "b1"))
