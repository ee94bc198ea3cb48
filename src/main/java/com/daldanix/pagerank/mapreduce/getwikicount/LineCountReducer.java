/*
 * Sums every IntWritable for a key into one total. It serves as both combiner and reducer for the
 * count job, since merging partial sums first does not change the total.
 */
package com.daldanix.pagerank.mapreduce.getwikicount;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class LineCountReducer extends Reducer<Text, IntWritable, Text, IntWritable>{
	
	@Override
	public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
		int totalLinksCount = 0;
		for (IntWritable val : values) {
			totalLinksCount += val.get();
		}
		context.write(key, new IntWritable(totalLinksCount));
	}
}
