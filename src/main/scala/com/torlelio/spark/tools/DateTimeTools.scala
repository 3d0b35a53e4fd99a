package com.torlelio.spark.tools

import java.text.SimpleDateFormat

object DateTimeTools {
  private val sdfDate = new SimpleDateFormat("yyyy-MM-dd")
  private val sdfYearMonth = new SimpleDateFormat("yyyyMM")
  private val sdfMonthDay = new SimpleDateFormat("MMdd")
  private val sdfDayOfYear = new SimpleDateFormat("D")

  /**
   * "D" is unpadded, so day five yields "5", not "005".
   */
  def getDayOfYear(date: String) = {
    val t = sdfDate.parse(date).getTime()
    sdfDayOfYear.format(t)
  }

  // Dates in July 2020 are given as day of year, all others as MMdd
  def getShmDay(date: String) = {
    val t = sdfDate.parse(date).getTime()
    sdfYearMonth.format(t) match {
      // 2020 is a leap year, so 2020-07-01 gives "183"; 2020-08-01 gives "0801".
      case "202007" => sdfDayOfYear.format(t)
      case _ => sdfMonthDay.format(t)
    }

  }
}
