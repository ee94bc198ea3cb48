package com.daldanix.pagerank.mapreduce.pagerankresult;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class ResultMapper extends Mapper<Text, Text, ReverseFloatWritable, Text> {
	
	@Override
	public void map(Text key, Text value, Context context) throws IOException, InterruptedException {
		/**
		 * Key each page by its rank, so that the sort puts the highest rank first
		 */
		float rank = Float.parseFloat(value.toString().split("\t")[0]);
		// The page name becomes the value, so each output line reads rank, then page.
		context.write(new ReverseFloatWritable(rank), key);
	}
}
