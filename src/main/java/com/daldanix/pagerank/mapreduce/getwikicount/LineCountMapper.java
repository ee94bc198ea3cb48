package com.daldanix.pagerank.mapreduce.getwikicount;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class LineCountMapper extends Mapper<LongWritable, Text, Text, IntWritable> {
	/**
	 * Every line goes under one key, so a single reduce call sums them all. Lines with no title
	 * are counted too.
	 */
	private static final Text COUNT_KEY = new Text("count");
	private static final IntWritable ONE = new IntWritable(1);
	
	@Override
	public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		/**
		 * One page to a line: count each line once under the same key
		 */
		context.write(COUNT_KEY, ONE);
	}
}
