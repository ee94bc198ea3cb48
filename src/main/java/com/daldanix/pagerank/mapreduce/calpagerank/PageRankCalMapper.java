package com.daldanix.pagerank.mapreduce.calpagerank;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class PageRankCalMapper extends Mapper<Text, Text, Text, Text> {
	
	@Override
	public void map(Text key, Text value, Context context) throws IOException, InterruptedException {
		/**
		 * Hand on the page's own links, marked with a leading |, then one share rank / L to each link
		 */
		String[] rankAndLinks = value.toString().split("\t");
		// A page with an empty link list still gives one element, the empty string.
		String[] links = rankAndLinks[1].split(",");
		// The leading | tells the reducer this value is the link list and not a share, since a
		// share never starts with |.
		context.write(key, new Text("|" + rankAndLinks[1]));
		// Rank 1.0 with links "A,B" gives each link a share of 0.5.
		Text share = new Text(String.valueOf(Float.parseFloat(rankAndLinks[0]) / links.length));
		for (String link : links) {
			context.write(new Text(link), share);
		}
	}
}
