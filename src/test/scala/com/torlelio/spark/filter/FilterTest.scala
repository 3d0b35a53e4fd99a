/*
 * Runs each filter job on hand-written text or ORC fixtures and compares the sorted rows. Fixtures
 * use three phones and mix in short, malformed or unmatched lines, so each expectation also shows
 * what a job drops. JUnit 4 makes a new instance for each test, so d is a fresh directory every
 * time.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.TestKit._
import com.torlelio.spark.daumau.HostcountDau
import org.junit.Assert.assertEquals
import org.junit.Test

class FilterTest {
  val d: String = dir()
  val (a, b, c) = ("13800000001", "13800000002", "13800000003")

  // A log line: phone in field 0, time in 5, user agent in 15, url in 25.
  def log(phone: String, t: String, url: String, ua: String = "x"): String =
    (Seq(phone) ++ Seq.fill(4)("x") ++ Seq(t) ++ Seq.fill(9)("x") ++ Seq(ua) ++ Seq.fill(9)("x") :+ url).mkString("|")

  @Test def filterDidiRecordsAll(): Unit = {
    // Cells map lac/ci to coordinates, city and a rank; the records at lac 9 match no cell.
    val cells = writeOrc(s"$d/cells", "lac ci lng lat city rank", ("1", "1", "116.1", "39.1", "bj", 1), ("2", "2", "116.2", "39.2", "bj", 2))
    val in = write(s"$d/in", s"$a|0701|080000|1|1|3|1", s"$a|0701|080030|1|1|0|1", s"$a|0701|080100|1|1|0|1",
      s"$a|0701|080130|2|2|0|1", s"$a|0701|080200|9|9|0|1", s"$a|0702|080000|2|2|0|1")
    FilterDidiRecordsAll.main(Array(in, s"$d/out", cells, "2020-07-01"))
    // Slots count half-minutes since midnight: 08:00:00 is 8 × 120 = 960 and 08:01:30 is 963. The
    // second value of each pair is the cell's rank.
    assertEquals(Seq(s"$a|WrappedArray([960,1], [962,1], [963,2])|bj"), orc(s"$d/out/all"))
    // Only the 080000 record, whose sixth field is 3, is expected in host.
    assertEquals(Seq(s"0701|$a|080000|116.1|39.1|1|bj|3"), orc(s"$d/out/host"))
  }

  @Test def filterDidiRecordsJob1(): Unit = {
    val cells = write(s"$d/cells", "1|1|116.1|39.1|bj", "2|2|116.2|39.2|bj")
    FilterDidiRecordsJob1.main(Array(write(s"$d/in", s"$a|0701|0800|1|1|2|3", s"$a|0701|0800|2|2|0|5", s"$a|0701|0800|9|9|0|9"), cells, s"$d/out"))
    // The record at unknown cell 9|9 is expected to be dropped; output puts the day first.
    assertEquals(Seq(s"0701|$a|0800|116.1|39.1|3|bj|2", s"0701|$a|0800|116.2|39.2|5|bj|0"), text(s"$d/out"))
  }

  @Test def filterDidiRecordsJob2(): Unit = {
    val cells = write(s"$d/cells", "116.1|39.1|1|bj", "116.2|39.2|2|bj")
    val in = write(s"$d/in", s"0701|$a|080000|116.1|39.1|1", s"0701|$a|080030|116.1|39.1|1", s"0701|$a|080100|116.1|39.1|1",
      s"0701|$a|080130|116.2|39.2|1", s"0701|$b|080000|117|40|1", s"0702|$b|080000|116.1|39.1|1")
    FilterDidiRecordsJob2.main(Array(in, s"$d/out", cells, "2020-07-01"))
    // $b's unknown coordinates and its 0702 record give no row, so only $a remains.
    assertEquals(Seq(s"$a|960:1,962:1,963:2|bj"), text(s"$d/out"))
  }

  @Test def filterHostcount(): Unit = {
    write(s"$d/11/x/0701/f", s"$a|1", s"$a|2", s"$b|1", "nofields")
    // The glob depth must match the four-level layout. The fourth level, 0701, becomes the day;
    // $a's two lines give one row, and the field-less line is dropped.
    FilterHostcount.main(Array(s"$d/*/*/*/f", s"$d/out"))
    assertEquals(Seq(s"$a|0701", s"$b|0701"), text(s"$d/out"))
  }

  @Test def hostcountDau(): Unit = {
    write(s"$d/2020-07-01/11/x/y/z/f", s"x|$a", s"x|$a", "x|12345", "x|7", "nofields")
    HostcountDau.main(Array(s"$d/*/*/*/*/*/f", s"$d/out", "false", "true"))
    // The folder date and province 11 form the key 20200701-11. uv 3 counts $a, 12345 and 7 once
    // each.
    assertEquals(Seq("20200701-11|3|1|2", "day|uv|c1|c10"), text(s"$d/out"))
  }

  @Test def filterLbsRecordsByLac(): Unit = {
    val in = write(s"$d/in", s"$a|0701|1:1|5000", s"$a|0701|2:2|30000", s"$b|0701|3:3|1000", "bad")
    FilterLbsRecordsByLac.main(Array(in, write(s"$d/lac", "1:1"), s"$d/out"))
    // Both of $a's records are expected, including the 2:2 one, even though only 1:1 is listed;
    // $b's record at 3:3 is absent.
    assertEquals(Seq(s"$a|1:1|5", s"$a|2:2|6"), text(s"$d/out/final"))
  }

  @Test def filterLbsRecordsByPhone(): Unit = {
    write(s"$d/lbs/p11/f", s"$a|07-01|1:1|1593570000123", s"$a|07-01|2:2|1593560000999", s"$b|07-01|1:1|1593560000000")
    FilterLbsRecordsByPhone.main(Array(s"$d/lbs/*/f", write(s"$d/phones", s"07|01|$a", "07|01|123"), s"$d/out", "1", "true", "false", "true"))
    // Millisecond timestamps come out cut to seconds (1593570000123 becomes 1593570000). "07-01"
    // becomes 0701, and the folder p11 becomes the first column.
    assertEquals(Seq(s"p11|0701|$a|1:1|1593570000", s"p11|0701|$a|2:2|1593560000"), orc(s"$d/out/all"))
    // first keeps $a's earlier record, the one at 2:2.
    assertEquals(Seq(s"p11|0701|$a|2:2|1593560000"), orc(s"$d/out/first"))
  }

  @Test def filterLogTimeUrlAnd3H(): Unit = {
    val in = write(s"$d/in", log(a, "2020-07-01 07:30:15", "u1"), log(a, "2020-07-01 07:30:15", "u1"), log(b, "2020-07-01 12:00:00", "u2"),
      log(c, "2020-07-01 07:10:00", "u3"), log(c, "2020-07-01 10:00:00", "u4"), log(c, "2020-07-02 07:30:00", "u5"))
    FilterLogTimeUrl.main(Array(in, s"$d/out", "1"))
    // The u4 and u5 rows are expected to drop, and the repeated u1 line appears once.
    assertEquals(Seq(s"$a|073015|u1", s"$b|120000|u2", s"$c|071000|u3"), text(s"$d/out"))
    // Reads the first job's output, and only $c's row is expected to drop.
    FilterLogTimeUrl3H.main(Array(s"$d/out", s"$d/out3"))
    assertEquals(Seq(s"$a|073015|u1", s"$b|120000|u2"), text(s"$d/out3"))
  }

  @Test def filterLogTimeUrlHealth(): Unit = {
    val (pay, info) = ("https://alipay.com/x", "https://zfbjkbxcxzb.yqgz.beijing.gov.cn/y")
    val in = write(s"$d/in", log(a, "2020-07-01 08:00:00", pay), log(a, "2020-07-01 08:00:20", info), log(b, "2020-07-01 09:00:00", pay),
      log(b, "2020-07-01 09:01:30", info), log(c, "2020-07-01 09:00:00", info), log(c, "2020-07-01 08:00:00", "other"))
    FilterLogTimeUrlHealth.main(Array(in, s"$d/out", "1", "011"))
    // $a's two URLs are 20 s apart and $b's 90 s, which fits counts of 1 within 30 and 60 and 2
    // within 120 and 300. $c never opens the first URL.
    assertEquals(Seq("1|011|1|1|2|2", "day|province|uv_30|uv_60|uv_120|uv_300"), text(s"$d/out"))
  }

  @Test def filterLogUserAgentUrl(): Unit = {
    val in = write(s"$d/in", log("14600000001", "t", "u1", "ua1"), log("1400012345678", "t", "u2", "ua2"),
      log(a, "t", "u3", "ua3"), log("14600000002", "t", "u4", ""))
    FilterLogUserAgentUrl.main(Array(in, s"$d/out"))
    // Only the two phones starting 14 that have a user agent come out; the 138 phone and the
    // empty-agent row are absent.
    assertEquals(Seq("1400012345678|ua2|u2", "14600000001|ua1|u1"), orc(s"$d/out"))
  }

  @Test def filterShoppingmallByCityAndCityUV(): Unit = {
    val in = write(s"$d/in", s"$a|1|1|t1", s"$a|1|1|t2", s"$b|2|2|t1", s"$c|9|9|t1", "bad")
    FilterShoppingmallByCity.main(Array(in, write(s"$d/lac", "1:1|10|101", "2:2|10|0"), s"$d/out"))
    // $c's cell 9:9 and the bad line drop, and $a's two timestamps collapse into one row.
    assertEquals(Seq(s"$a|10|101", s"$b|10|0"), text(s"$d/out"))
    ShoppingmallCityUV.main(Array(s"$d/out", s"$d/uv"))
    // Both phones are in city 10, so its count is 2.
    assertEquals(Seq("10|2", "city_id|n"), text(s"$d/uv/city"))
    // Only district 101 gets a row; $b's district 0 is not counted.
    assertEquals(Seq("10|101|1", "city_id|dist_id|n"), text(s"$d/uv/dist"))
  }

  @Test def filterShoppingmallByLac(): Unit = {
    val in = write(s"$d/in", s"$a|1|1|8|42", s"$a|2|2|9|10", s"$a|1|1|9|20", s"$b|2|2|8|45")
    FilterShoppingmallByLac.main(Array(in, write(s"$d/lac", "1|1"), s"$d/out"))
    assertEquals(Seq(s"$a|1|1|8|42", s"$a|2|2|9|10"), text(s"$d/out/final"))
  }

  @Test def filterShoppingmallByPhone(): Unit = {
    val phones = writeOrc(s"$d/phones", "phone", Tuple1(a))
    val in = write(s"$d/in", s"$a|1|1|8|42|3", s"$b|1|1|8|42|3", s"$a|1|1|8|42")
    // The join path and the other path must give the same single row; $b's row and the five-field
    // line drop.
    for (useJoin <- Seq("true", "false")) {
      FilterShoppingmallByPhone.main(Array(in, phones, s"$d/$useJoin", useJoin, "1"))
      assertEquals(Seq(s"$a|1|1|8|42|3"), orc(s"$d/$useJoin"))
    }
  }

  @Test def filterStorecodeLbs(): Unit = {
    val cells = writeOrc(s"$d/cells", "lac ci city", ("1", "1", "bj"))
    val sc = "1593561600|11|2729.116.39_39.91|0"
    val in = write(s"$d/in", s"$a|1|1|$sc", s"$b|1|1|$sc", s"$c|1|1|1593561600|5|2729.116.39_39.91|0", s"$c|1|1|1593561600|11|1234.116.39_39.91|0")
    FilterStorecodeLbs.main(Array(in, s"$d/out", cells))
    // Only the $a and $b lines match the expected code and second field, which gives the count of
    // 2; the timestamp gives day 0701.
    assertEquals(Seq("0701|2729|1|1|116.39|39.91|2|bj"), orc(s"$d/out"))
  }

  @Test def shoppingmallDau(): Unit = {
    val malls = writeOrc(s"$d/malls", "lac_ci malls", ("1:1", Seq(100)))
    val in = write(s"$d/in", s"$a|1|1|0801|23", s"$a|1|1|0801|25", s"$b|1|1|0801|23", s"$b|1|1|0801|27", s"$c|1|1|0801|50", s"$c|9|9|0801|23")
    ShoppingmallDau.main(Array(in, malls, s"$d/out", "2020-08-01"))
    assertEquals(Seq("20200801|100|2|1", "day|mall|visit|valid"), text(s"$d/out/dau"))
    // Cell 1:1 carries mall 100, and only $a ends up in user_valid.
    assertEquals(Seq(s"$a|WrappedArray(100)"), orc(s"$d/out/user_valid"))
  }
}
