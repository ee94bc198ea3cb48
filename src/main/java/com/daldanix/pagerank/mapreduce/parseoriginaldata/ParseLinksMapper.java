/*
 * Turns each input line into (page title, link target) pairs, one pair for each wiki link on the
 * line.
 */
package com.daldanix.pagerank.mapreduce.parseoriginaldata;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class ParseLinksMapper extends Mapper<LongWritable, Text, Text, Text> {
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");
	/**
	 * Group 1 stops at the first | or ], so [[C|see C]] yields C and the shown text is dropped.
	 */
	private static final Pattern LINK = Pattern.compile("\\[\\[([^\\]|]+)(\\|[^\\]]*)?\\]\\]");
	
	@Override
	public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		/**
		 * One page to a line: write (title, target) for each [[Target]] or [[Target|text shown]] on it
		 */
		String line = value.toString();
		Matcher title = TITLE.matcher(line);
		// A line with no title writes nothing, even if it holds links. A titled page with no link
		// writes nothing either.
		if (!title.find())
			return;
		// Only the first title on the line is used, and the lazy group ends at the first </title>.
		Text page = new Text(title.group(1));
		Matcher link = LINK.matcher(line);
		while (link.find()) {
			context.write(page, new Text(link.group(1)));
		}
	}
}
