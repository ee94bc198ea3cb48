/*
 * Builds each page's starting record for the ranking passes: the key is kept, and the value is
 * rank 1.0, a tab, then the incoming values joined by commas in iteration order, so values B and C
 * give "1.0\tB,C".
 */
package com.daldanix.pagerank.mapreduce.parseoriginaldata;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class LinksReducer extends Reducer<Text, Text, Text, Text> {
	
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		/**
		 * Start with the default pagerank, then append the comma separated links
		 */
		String defaultPageRank = "1.0" + "\t";
		boolean first = true;
		for (Text value : values) {
			// The comma goes only before the second and later values, so the list never starts
			// with a comma.
			if (!first)
				defaultPageRank += ",";
			defaultPageRank += value.toString();
			first = false;
		}

		context.write(key, new Text(defaultPageRank));
	}
}
