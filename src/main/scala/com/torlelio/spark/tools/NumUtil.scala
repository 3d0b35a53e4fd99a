/*
 * Packs a set of days of the month into an Int bitmask and writes that Int as a base-52 string of
 * letters, with decoding back to days and a count of set days. daySet_to_10 and daySet_from_10
 * convert between days and bits, decimal_to_52 and decimal_from_52 convert between Int and
 * letters, and the _52 day functions chain the two. main prints these round trips for sample sets.
 */
package com.torlelio.spark.tools

object NumUtil {
  // Each day 1..31 sets one bit; day 1 is the highest bit (1 << 30), day 31 the lowest
  def daySet_to_10(daySet: Seq[Int]): Int = {
    var days = 0
    // Days outside 1..31 are dropped, and a repeated day sets the same bit again, so Seq(1, 1)
    // encodes like Seq(1).
    for (day <- daySet.filter(x => x >= 1 && x <= 31)) {
      val mask = 1 << (31 - day)
      days |= mask
    }
    days
  }

  def daySet_from_10(days10: Int): Seq[Int] = {
    var s = days10.toBinaryString
    if (s.length > 31) {
      s = s.substring(0, 31)
    }
    // toBinaryString drops leading zeros, so the offset maps the last character to day 31; mask 1
    // gives "1" and offset 31.
    val offset = 31 - s.length + 1
    s
      .zipWithIndex
      .map { case (x, i) => (x, i + offset) }
      .filter(_._1 == '1')
      .map(_._2)
  }

  // Base-52 digit symbols: a-z followed by A-Z
  val digits: scala.collection.immutable.Seq[String] = ('a'.to('z') ++ 'A'.to('Z')).map(_.toString)

  def decimal_to_52(days: Int): String = {
    // Digits are produced least significant first and prepended; 53 gives "b", then x = 1 prepends
    // "b", so the result is "bb", and 0 gives "a".
    var i: Int = days % 52
    var x: Int = days / 52

    var s = digits(i)

    while (x > 0) {
      i = x % 52
      x = x / 52
      s = digits(i) + s
    }
    s
  }

  implicit class PowerInt(i: Int) {
    def **(b: Int): Int = math.pow(i, b).toInt
  }

  def decimal_from_52(days52: String): Int = {
    val xs = days52.map(c => digits.indexOf(c.toString))
    // Place weights run from 52^(n-1) down to 1, so "bb" is 1*52 + 1*1 = 53.
    val ys = xs.indices.map(x => 52 ** x).reverse
    xs.zip(ys).map { case (x, y) => x * y }.sum
  }

  def daySet_to_52(daySet: Seq[Int]): String = {
    decimal_to_52(daySet_to_10(daySet))
  }

  def daySet_from_52(days52: String): Seq[Int] = {
    daySet_from_10(decimal_from_52(days52))
  }

  def daycount_from_10(days10: Int): Int = {
    // The day count is the number of set bits.
    days10.toBinaryString.filter(_ == '1').length
  }

  def daycount_from_52(days52: String): Int = {
    daycount_from_10(decimal_from_52(days52))
  }


  def main(args: Array[String]): Unit = {
    {
      val decimals: Seq[Int] = Seq(0, 1, 52, 53, Int.MaxValue)
      println(decimals.map(x => (x, decimal_to_52(x))).toMap)
    }

    val daySets = Seq(
      Seq(),
      Seq(31),
      30 to 31,
      Seq(1),
      Seq(1, 1),
      Seq(2),
      1 to 2,
      Seq(26, 28, 30),
      1 to 31
    )

    for (daySet <- daySets) {
      val days10 = daySet_to_10(daySet)
      val days52 = daySet_to_52(daySet)
      val days2 = days10.toBinaryString

      val daycount1 = daycount_from_10(days10)
      val daycount2 = daycount_from_52(days52)
      println()
      println(daySet)
      println((days10, days52, days2, decimal_from_52(days52)))
      println(daySet_from_52(days52).sorted)
      println((s"daycount1 = $daycount1", s" daycount2 = $daycount2"))
    }
  }
}
