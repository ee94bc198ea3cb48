/*
 * Builds each page's record for the next iteration. The |-marked value from the mapper gives the
 * page's links, and every other value is a rank share added to the sum. The record is written back
 * as rank, tab, links. setup reads the page count N once per task, before any reduce call.
 */
package com.daldanix.pagerank.mapreduce.calpagerank;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PageRankCalReducer extends Reducer<Text, Text, Text, Text> {
	private static final float DAMPING = 0.85f;
	private int allWikiCount;
	
	@Override
	public void setup(Context context) {
		// Without the setting, N is 1, so the base term becomes 0.15.
		allWikiCount = context.getConfiguration().getInt("fileinput.count", 1);
	}
	
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		/**
		 * newRank = (1 - d) / N + d * sum of the shares; a linked page that is not in the input writes nothing
		 */
		String links = null;
		float sharesSum = 0;
		for (Text value : values) {
			String share = value.toString();
			if (share.startsWith("|"))
				links = share.substring(1);
			else
				sharesSum += Float.parseFloat(share);
		}
		if (links == null)
			return;
		float newRank = (1 - DAMPING) / allWikiCount + DAMPING * sharesSum;
		context.write(key, new Text(newRank + "\t" + links));
	}
}
