/*
 * Spark UDFs over a sequence of (lac, ci) rows: one picks a single location, the other delegates
 * to max_distance.
 */
package com.torlelio.spark.udf

import com.torlelio.spark.tools.Distance.max_distance
import org.apache.spark.sql.Row
import org.apache.spark.sql.api.java.UDF1

class LocationInHalfHour extends UDF1[Seq[Row], // seq(lac, ci)
  Row] { // => lac, ci
  override def call(array: Seq[Row]): Row = {
    // Every branch returns the first row, and an empty sequence throws.
    if (array.size == 1) array.head
    else if (array.size == 2) array(0)
    else array(0)
  }
}

class  DSTN extends UDF1[Seq[Row], // seq(lac, ci)
  Double] { // 移动距离
  override def call(array: Seq[Row]): Double = max_distance(array)
}
