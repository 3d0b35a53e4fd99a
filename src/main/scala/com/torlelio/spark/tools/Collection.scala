/*
 * Helpers for Spark jobs that sum and invert integer maps, parse comma-separated strings into
 * integer sequences and maps, and count how often elements occur across nested sequences. The
 * Row-based methods turn (Int, Int) Rows into maps and reuse addMap to sum them, while the
 * frequency methods share index_pv_map as their counter.
 */
package com.torlelio.spark.tools

import org.apache.spark.sql.Row

object Collection {

  /**
   * True when every element of set2 is also in set1; an empty set2 gives true.
   */
  def set_contains(set1: Set[Int], set2: Set[Int]): Boolean ={
    val s = set1 & set2
    s.size == set2.size
  }

  /**
   * Inverts the relation, so {1->{7,8}, 2->{7}} gives {7->{1,2}, 8->{1}}, and keys whose sets are
   * empty disappear.
   */
  def reverseMapGeneric[T1, T2: Ordering](map: Map[T1, Set[T2]]): Map[T2, Set[T1]] = {
    var newMap = Map[T2, Set[T1]]()
    for ((k, vs) <- map) {
      for (v <- vs) {
        newMap += (v -> (newMap.getOrElse(v, Set()) + k))
      }
    }
    newMap
  }

  def reverseMap(map: Map[Int, Set[Int]]): Map[Int, Set[Int]] = {
    var newMap = Map[Int, Set[Int]]()
    for ((k, vs) <- map) {
      for (v <- vs) {
        newMap += (v -> (newMap.getOrElse(v, Set()) + k))
      }
    }
    newMap
  }

  def addMap(map1: Map[Int, Int], map2: Map[Int, Int]): Map[Int, Int] = {
    // Sums values per key, so {1->2} plus {1->3, 4->1} gives {1->5, 4->1}.
    map2.foldLeft(map1) { case (map, (k, v)) => map + (k -> (v + map.getOrElse(k, 0))) }
  }

  def addAllMaps(maps: Seq[Map[Int, Int]]): Map[Int, Int] = {
    // reduce throws on an empty sequence.
    maps reduce addMap
  }

  def filter_map_by_key[T: Ordering](map: Map[T, Object], keys: Seq[T]): Map[T, Object] = {
    val set = keys.toSet
    map.filterKeys(set.contains)
  }

  case class Pair(index: Int, pv: Int)

  def addStructArray(part1: Seq[Row], part2: Seq[Row]): Seq[Pair] = {
    // Rows that are not two Ints throw a MatchError, and a repeated index keeps its last value.
    val map1: Map[Int, Int] = part1.map { case Row(index: Int, pv: Int) => (index, pv) }.toMap
    val map2: Map[Int, Int] = part2.map { case Row(index: Int, pv: Int) => (index, pv) }.toMap
    addMap(map1, map2).toSeq.map(x => Pair(x._1, x._2))
  }

  def toIntSeq(x: String): Seq[Int] = {
    if (x.length > 0)
      x.split(",").map(num => num.toInt)
    else
      Seq[Int]()
  }

  def toIntMap(string: String): Map[Int, Int] = {
    if (string.length > 0)
      // Entries without exactly one colon are dropped, so "1:2,3" gives {1->2}; non-numeric parts
      // throw NumberFormatException.
      string.split(",").map(_.split(":")).filter(_.length == 2).map(a => (a(0).toInt, a(1).toInt)).toMap
    else {
      Map[Int, Int]()
    }
  }

  def int_to_letter(array: Seq[Int], d: Map[Int, String]): Seq[String] = {
    array.map {
      x => d.getOrElse(x, "")
    }.filter(_.length > 0)
  }

  def array_min[T: Ordering](array: Seq[T]): T = {
    array.min
  }

  def array_max[T: Ordering](array: Seq[T]): T = {
    array.max
  }

  def maxList[T](elements: Seq[T])(implicit ordering: Ordering[T]): T = elements.max

  def array_flatten_distinct[T: Ordering](array: Seq[Seq[T]]): Seq[T] = {
    array.flatten.distinct
  }

  def array_intersect[T: Ordering](array1: Seq[T], array2: Seq[T]): Seq[T] = {
    array1 intersect array2
  }

  def most_frequent[T: Ordering](array: Seq[Seq[T]]): T = {
    // Ties pick an arbitrary key, and empty input throws.
    index_pv_map(array.flatten).maxBy(_._2)._1
  }

  def frequency_above_threshold[T: Ordering](array: Seq[Seq[T]], min_pv: Int = 3): Seq[T] = {
    index_pv_map(array.flatten).filter(_._2 >= min_pv).keys.toSeq
  }

  def index_pv_map[T: Ordering](array: Seq[T]): Map[T, Int] = {
    array.foldLeft(Map[T, Int]()) { (m, k) => m + (k -> (m.getOrElse(k, 0) + 1)) }
  }

  def map_from_entries(array: Seq[Row]): Map[Int, Seq[Int]] = {
    // A repeated index keeps the days of its last row.
    array.map { case Row(index: Int, days: Seq[Int]) => (index, days) }.toMap
  }
}
