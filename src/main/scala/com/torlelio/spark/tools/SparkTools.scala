package com.torlelio.spark.tools

import java.util.regex.Pattern

import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.rdd.RDD

import scala.io.Source

/**
  * some spark tools for processing dataFrames
  */
object SparkTools {
  /**
    * check length of args
    * @param requiredLength by default requires two args: input and output
    **/
  def check_args_length(args: Array[String], requiredLength: Int = 2): Unit ={
    var warning = "Usage: input output"
    if (requiredLength == 1) {
      warning = "Usage: input"
    }
    if (requiredLength > 2) {
      warning = "Usage: input output otherArgs, argsLength = " + requiredLength.toString
    }
    // Any count other than requiredLength prints the usage line and exits the JVM with status 1.
    if (args.length != requiredLength) {
      println(warning)
      sys.exit(1)
    }
  }

  /** create spark session */
  def init_spark(appName: String="jdoe"): SparkSession = {
    SparkSession
      .builder
      .appName(s"jd_hxt_${appName}@consumergoods")
      .getOrCreate()
  }

  /**
    * save dataFrame as gzipped csv separated by "|"
    */
  def write_csv(spark_df: DataFrame,output: String,n_partitions: Int=0): Unit = {
    // n_partitions of 0 or less keeps the existing partitioning.
    val df: DataFrame = if (n_partitions > 0) spark_df.repartition(n_partitions) else spark_df
    df.write
      .format("csv")
      .option("sep", "|")
      .option("emptyValue","")
      .option("compression","org.apache.hadoop.io.compress.GzipCodec")
      .save(output)
  }

  /** save dataFrame as csv with header */
  def write_csv_with_header(spark_df: DataFrame,output: String,useRepartition: Boolean=true): Unit = {
    // Both branches write a single file; coalesce(1) avoids a shuffle, while repartition(1) forces
    // one.
    val df: DataFrame = if (useRepartition) spark_df.repartition(1) else spark_df.coalesce(1)
    df.write
      .format("csv")
      .option("sep", "|")
      .option("header",value = true)
      .option("emptyValue","")
      .save(output)
  }

  /** save dataFrame as partitioned csv at column = "ver" by default */
  def write_partitioned_csv(spark_df: DataFrame, output: String, n_partitions: Int = 0, partitionCols: Seq[String] = Seq("ver")): Unit = {
    val df: DataFrame  = if (n_partitions > 0) spark_df.repartition(n_partitions) else spark_df
    df.write
      .format("csv")
      .partitionBy(partitionCols: _*)
      .option("sep", "|")
      .option("emptyValue","")
      .option("compression","org.apache.hadoop.io.compress.GzipCodec")
      .save(output)
  }

  /** save dataFrame as partitioned orc at column = "ver" by default */
  def write_partitioned_orc(spark_df: DataFrame, output: String, n_partitions: Int = 0, partitionCols: Seq[String] = Seq("ver"), mode: String = "append"): Unit = {
    val df: DataFrame = if (n_partitions > 0) spark_df.repartition(n_partitions) else spark_df
    df.write.format("orc")
      .mode(mode)
      .partitionBy(partitionCols: _*)
      .save(output)
  }

  /** save dataFrame as orc file */
  def write_orc(spark_df: DataFrame, output: String, n_partitions: Int = 0): Unit = {
    val df: DataFrame = if (n_partitions > 0) spark_df.repartition(n_partitions) else spark_df
    df.write.orc(output)
  }

  /**
    * 根据表头描述字符串生成dataFrame的schema
    * generate the schema based on the string of schema */
  def generateSchema(schemaString : String): StructType = {
    val fields: Array[StructField] = schemaString.split(" ")
      .map(fieldName => StructField(fieldName, StringType, nullable = true))
    StructType(fields)
  }

  /**
    * 将输入的rdd[Row]根据自定义的schema转换为dataFrame
    * transform the rdd to dataFrame based on the schema */
  def rdd_to_DataFrame(spark: SparkSession, inputRdd: RDD[Row], schemaString: String, drop: String = "all", empty_cols: Int = 0): DataFrame = {
    val schema: StructType = generateSchema(schemaString)
    // Fields needed per row are the schema's field count minus empty_cols, so "a b c d" with
    // empty_cols = 1 keeps rows with at least 3 fields, pads them with nulls to 4 and silently drops
    // shorter ones.
    val n_cols = schemaString.split(" ").length - empty_cols
    val rdd: RDD[Row] = inputRdd.filter(x=>x.length >= n_cols)
      .map(x => if (x.length < schema.length) Row.fromSeq(x.toSeq.padTo(schema.length, null)) else x)
    // na.drop("all") removes only rows where every column is null; "any" removes rows with any
    // null. Empty strings are not null and are kept.
    spark.createDataFrame(rdd, schema).na.drop(drop)
  }

  /**
    * transform the rdd of string to dataFrame based on the schema
    * @param drop how to drop NaN elements
    * @param empty_cols number of empty columns at the end (if csv created from pandas, it may contains some empty cols at the end)
    * @return dataFrame with schema
    */
  def stringRdd_to_DataFrame(spark: SparkSession, stringRdd: RDD[String], schemaString: String, drop: String = "all", empty_cols: Int = 0): DataFrame = {
    val rdd: RDD[Row] = stringRdd
      .map(_.split("\\|"))
      .map(attributes => Row(attributes: _*))
    rdd_to_DataFrame(spark, rdd, schemaString, drop, empty_cols)
  }

  /**
    * read csv file and convert it to dataFrame based on the schema
    * @param drop how to drop NaN elements
    * @param empty_cols number of empty columns at the end (if csv created from pandas, it may contains some empty cols at the end)
    * @param localFile if true then read from local file instead of hdfs
    * @return dataFrame with schema
    */
  def read_csv(spark: SparkSession, inputPath: String, schemaString: String, drop: String = "all", empty_cols: Int = 0, localFile: Boolean = false): DataFrame = {
    val rdd: RDD[String] = if (localFile) {
      val lines: List[String] = read_local_file(inputPath)
      spark.sparkContext.parallelize(lines)
    } else {
      spark.sparkContext.textFile(inputPath)
    }
    stringRdd_to_DataFrame(spark, rdd, schemaString, drop, empty_cols)
  }

  /** read csv from local file system (not hdfs) */
  def read_local_file(localPath: String): List[String] = {
    val source = Source.fromFile(localPath,"UTF-8")
    // The file is closed only after toList has consumed every line, or when reading fails; closing
    // earlier would cut the read short.
    val lines = try source.getLines
      .map(_.trim)
      .filter(_.length > 0)
      .toList
    finally source.close
    if (lines.isEmpty) {
      println("local file is empty")
      sys.exit(1)
    }
    lines
  }

  /**
    * sort the dataFrame by order_cols and keep the top_n records for each partition
    * @param partition_cols e.g. "col1, col2"
    * @param order_cols e.g. "col1 desc, col2"
    * @param top_n e.g. top_n = 3, keep the top 3 records for each partition
    * @return dataFrame with newest records
    */
  def filter_newest_record(spark: SparkSession,df: DataFrame,partition_cols: String,order_cols: String,top_n: Int = 1): DataFrame = {
    // Each call replaces the view "temp_table". Column strings are pasted into the SQL as they
    // stand.
    df.createOrReplaceTempView("temp_table")
    val query =
      s"""
      SELECT *, ROW_NUMBER() OVER (PARTITION BY ${partition_cols} ORDER BY ${order_cols}) as r
      FROM temp_table
      """
    // ROW_NUMBER never repeats within a partition, so exactly top_n rows are kept even when
    // order_cols tie.
    spark.sql(query).filter(s"r <= ${top_n}").drop("r")
  }

  /** add row number to the dataFrame ordered by the order_cols */
  def add_row_number(spark: SparkSession, df: DataFrame, order_cols: String): DataFrame = {
    df.createOrReplaceTempView("temp_table")
    val query =
      s"""
      SELECT *, ROW_NUMBER() OVER (ORDER BY ${order_cols}) as r
      FROM temp_table
      """
    spark.sql(query)
  }

  /** mkString of array of tuples */
  def array_to_string(pairs: Seq[Tuple2[Int, Int]]): String = {
    pairs.map(x=>s"${x._1}:${x._2}").mkString(",")
  }

  /** date = "2017-01-01", convert it to "0101" by default (begin = 4) */
  def convert_log_day(date: String,begin: Int=4): String = {
    val day = date.replace("-", "")
    // "2017-01-01" becomes "20170101", and begin = 4 gives "0101". Any other shape ends the whole
    // process with status 1.
    if ((day.length == 8) && (day.startsWith("20"))) {
      day.substring(begin)
    } else {
      println("date format not correct"); sys.exit(1)
    }
  }

  /** the template of array of struct for writing udf */
  def arrayStructField(structName: String, keyName: String, valueName: String): StructField = {
    StructField(structName,
      ArrayType(StructType(Seq(
        StructField(keyName, StringType, nullable = true),
        StructField(valueName, IntegerType, nullable = true))
      )),
      nullable = true
    )
  }

  /** the template of map for writing udf */
  def mapStructField(mapName: String): StructField = {
    StructField(mapName, MapType(StringType, IntegerType, valueContainsNull = true), nullable = true)
  }

  /** union all the dataFrames */
  def union_dfs(dfs: Seq[DataFrame]): DataFrame = dfs.reduce(_ union _)

  /** explode the column and add the records of zero */
  def explode_add_user(df: DataFrame,explode_col: String): DataFrame = {
    val df1 = df.withColumn(explode_col, lit(0))
    // The first frame keeps every input row once with the column set to 0. explode adds one row
    // per element, and rows with an empty or null array get none.
    val df2 = df.withColumn(explode_col, explode(col(explode_col)))
    df1 union df2
  }

  //month (string) convert to quarter (string) e.g. 201604 -> 2016Q2
  def add_quarter(spark_df: DataFrame, monthCol: String = "ver", fmt: String = "yyyyMM"): DataFrame = {
    // "201604" parses with yyyyMM to 2016-04-01, which becomes "2016Q2" and replaces monthCol. The
    // helper column "day" overwrites and then drops any existing column with that name.
    spark_df.withColumn("day", expr("to_date(string(%s), '%s')".format(monthCol, fmt)))
      .withColumn(monthCol, expr("concat(year(day), 'Q', quarter(day))")).drop("day")
  }

  //monthly array to quarterly array
  def monthly_to_quarterly(spark: SparkSession, spark_df: DataFrame, indexCol: String, phoneCol: String = "mid", monthCol: String = "ver"): DataFrame = {
    spark.udf.register("array_flatten_distinct", (x: Seq[Seq[Int]]) => Collection.array_flatten_distinct(x))
    spark_df.groupBy(phoneCol, monthCol).agg(expr(s"collect_list($indexCol) as $indexCol"))
      .selectExpr(phoneCol, monthCol, s"array_flatten_distinct($indexCol) as $indexCol")
  }

  //find intersection of array and array in column
  def array_intersect_col(spark: SparkSession, df: DataFrame, col: String, ids: String) = {
    // Each id is trimmed and parsed; a non-numeric or empty entry such as "1,,2" throws
    // NumberFormatException.
    val idSeq: Array[Int] = ids.split(",").map(_.trim.toInt)
    val array_intersect_partial = (x: Seq[Int]) => Collection.array_intersect(x, idSeq)
    // The UDF is registered under a fixed name for the whole session, so the ids from the latest
    // call apply to every later use.
    spark.udf.register(s"array_intersect", (x: Seq[Int]) => array_intersect_partial(x))
    // Empty arrays are skipped before the UDF runs. The second filter removes rows whose
    // intersection is empty.
    df.filter(s"size($col) > 0").withColumn(col, expr(s"array_intersect($col)")).filter(s"size($col) > 0")
  }

  //rename those columns starting with numbers e.g. 4g_users -> prefix_4g_users
  def rename_add_prefix(spark_df: DataFrame, prefix: String, sep: String = "_"): DataFrame ={
    val reg = "^\\d.*"
    var df = spark_df
    for (col <- df.columns) {
      // Only names that start with a digit are renamed; for example "4g_users" becomes
      // prefix_4g_users.
      if(Pattern.matches(reg,col)){
        df = df.withColumnRenamed(col, prefix + sep + col)
      }
    }
    df
  }

  /** group by group_cols and count the number */
  def group_count_order(spark_df: DataFrame, group_cols: Seq[String], name: String = "n", sort: Boolean = false) = {
    // group_cols must be non-empty, because head throws on an empty Seq.
    val count = spark_df.groupBy(group_cols.head, group_cols.tail: _*).agg(expr(s"count(*) as $name"))
    if (sort) {
      count.orderBy(group_cols.head, group_cols.tail: _*)
    } else {
      count
    }
  }

  //convert timestamp to day of month, e.g. 1538272687 -> 0930
  def timestamp_to_day(spark_df: DataFrame): DataFrame = {
    // t is in epoch seconds and is rendered in the session time zone, so the "MMdd" day can shift
    // by zone.
    spark_df.withColumn("t", expr("from_unixtime(t)")).withColumn("day", expr("date_format(t, 'MMdd')")).drop("t")
  }
}
