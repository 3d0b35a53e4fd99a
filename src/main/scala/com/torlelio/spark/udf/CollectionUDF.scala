/*
 * Wraps Collection helpers and small integer-keyed map operations as Spark Java UDF classes, so
 * they can be registered and used from SQL.
 */
package com.torlelio.spark.udf

import com.torlelio.spark.tools.Collection.{addAllMaps, int_to_letter}
import org.apache.spark.sql.Row
import org.apache.spark.sql.api.java.{UDF1, UDF2}

class mapFromEntries extends UDF1[Seq[Row], Map[Int, Seq[Int]]] {
  override def call(array: Seq[Row]) = com.torlelio.spark.tools.Collection.map_from_entries(array)
}

class reverseMap extends UDF1[Map[Int, Seq[Int]], Map[Int, Seq[Int]]] {
  override def call(map: Map[Int, Seq[Int]]) = {
    var newMap =  Map[Int, Set[Int]]()
    for((k, vs) <- map){
      for( v <- vs){
        // Inverts key to values into value to keys, and the Set merges repeats: {1:[5], 2:[5,5]}
        // gives {5:[1,2]}.
        newMap += (v -> (newMap.getOrElse(v, Set()) + k))
      }
    }
    newMap.mapValues(_.toSeq)
  }
}

class addAllMaps extends UDF1[Seq[Map[Int, Int]], Map[Int, Int]]{
  override def call(maps: Seq[Map[Int, Int]]) = addAllMaps(maps)
}

class mapKeyWithMaxValue extends UDF1[Map[Int, Int], Int]{
  override def call(map: Map[Int, Int]) = {
    // An empty map makes maxBy throw, and on tied values the key returned depends on iteration
    // order.
    map.maxBy(_._2)._1
  }
}

class filterMapByKey extends UDF2[Map[Int, Object], Seq[Int], Map[Int, Object]] {
  override def call(map: Map[Int, Object], ids: Seq[Int])
  = com.torlelio.spark.tools.Collection.filter_map_by_key(map, ids)
}

class intToLetter extends UDF2[Seq[Int], Map[Int, String], Seq[String]] {
  override def call(array: Seq[Int], d: Map[Int, String]) = int_to_letter(array, d)
}
