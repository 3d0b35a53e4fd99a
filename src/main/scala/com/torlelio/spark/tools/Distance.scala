package com.torlelio.spark.tools

import org.apache.spark.sql.Row

object Distance {
  // Seq[Row(lng, lat)] -> Double
  // Compute the spread of the points as the sum of the longitude range
  // and the latitude range, scaled by 100.
  def max_distance(array: Seq[Row]): Double = {
    val lngLats: Seq[(Double, Double)] =
      // Each row must hold exactly two Doubles, or a MatchError is thrown.
      array.map({ case Row(lng: Double, lat: Double) => (lng, lat) })

    val xs = lngLats.map(p => p._1)
    val ys = lngLats.map(p => p._2)

    // An empty input throws here. Example: lng 116.0–116.5, lat 39.0–39.2 gives 70.
    val dx = xs.max - xs.min
    val dy = ys.max - ys.min

    (dx + dy) * 100
  }
}
