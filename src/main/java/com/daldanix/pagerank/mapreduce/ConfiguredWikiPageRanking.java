/*
 * Drives a PageRank pipeline on Hadoop as a chain of MapReduce jobs, all set up through
 * Configuration keys that get defaults when unset. run first gets a total count, either from a
 * cached count file or by running the count job, and stores it under "fileinput.count". It then
 * does one of three things: runs a single ranking iteration, runs only the result job, or runs the
 * full chain. The full chain parses the raw input into iteration directory 00, runs iterCount
 * ranking passes that each read directory N and write N+1, and ends with the result job. Every job
 * method first clears its output path, because Hadoop will not write into an existing output
 * directory.
 */
package com.daldanix.pagerank.mapreduce;

import com.daldanix.pagerank.mapreduce.calpagerank.PageRankCalMapper;
import com.daldanix.pagerank.mapreduce.calpagerank.PageRankCalReducer;
import com.daldanix.pagerank.mapreduce.getwikicount.LineCountMapper;
import com.daldanix.pagerank.mapreduce.getwikicount.LineCountReducer;
import com.daldanix.pagerank.mapreduce.pagerankresult.ResultMapper;
import com.daldanix.pagerank.mapreduce.pagerankresult.ReverseFloatWritable;
import com.daldanix.pagerank.mapreduce.parseoriginaldata.LinksReducer;
import com.daldanix.pagerank.mapreduce.parseoriginaldata.ParseLinksMapper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ConfiguredWikiPageRanking extends Configured implements Tool {
	private static final String WIKI_INPUT_KEY = "wiki.in";
	private static final String WIKI_ITER_KEY = "wiki.iter";
	private static final String WIKI_OUTPUT_KEY = "wiki.out";
	private static final String WIKI_COUNT_KEY = "wiki.count";
	/**
	 * A count file that already exists is reused unless this key is exactly "true", which forces
	 * the count job to run again.
	 */
	private static final String WIKI_FORCE_COUNT_KEY = "forcecount";
	private static final String WIKI_ITER_COUNT_KEY = "wiki.iter.count";
	/**
	 * Picks the run mode in run: 1..iterCount runs one iteration, iterCount+1 runs only the result
	 * job, and any other value (the default -1) runs the full chain.
	 */
	private static final String WIKI_ITER_TIMES = "wiki.iter.runs";
	
	private Configuration conf;
	/**
	 * Gives two-digit directory suffixes, so 3 turns "/wiki/ranking/iter" into
	 * "/wiki/ranking/iter03"; values above 99 get three digits.
	 */
	private final static NumberFormat nf = new DecimalFormat("00");
	  
	public int run(String[] args) throws Exception {
		conf = getConf();
		if (conf.get(WIKI_INPUT_KEY) == null) {
			conf.set(WIKI_INPUT_KEY, "/wiki/in");
		}
		if (conf.get(WIKI_ITER_KEY) == null) {
			conf.set(WIKI_ITER_KEY, "/wiki/ranking/iter");
		}
		if (conf.get(WIKI_OUTPUT_KEY) == null) {
			conf.set(WIKI_OUTPUT_KEY, "/wiki/result");
		}
		if (conf.get(WIKI_COUNT_KEY) == null) {
			conf.set(WIKI_COUNT_KEY, "/wiki/count");
		}
		if (conf.get(WIKI_FORCE_COUNT_KEY) == null) {
			conf.set(WIKI_FORCE_COUNT_KEY, "false");
		}
		if (conf.get(WIKI_ITER_COUNT_KEY) == null) {
			conf.set(WIKI_ITER_COUNT_KEY, "5");
		}
		if (conf.get(WIKI_ITER_TIMES) == null) {
			conf.set(WIKI_ITER_TIMES, "-1");
		}
		
		String wikiIn = conf.get(WIKI_INPUT_KEY);
		String wikiIter = conf.get(WIKI_ITER_KEY);
		String wikiOutput = conf.get(WIKI_OUTPUT_KEY);
		String wikiCount = conf.get(WIKI_COUNT_KEY);
		// Integer.valueOf throws NumberFormatException if either setting is not numeric.
		int iterCount = Integer.valueOf(conf.get(WIKI_ITER_COUNT_KEY));
		int iterTimes = Integer.valueOf(conf.get(WIKI_ITER_TIMES));
		
		/**
		 * Get the total count of the input, running the count job if needed
		 */
		int allWikiCount = getAllCount(wikiIn, wikiCount);
		// Set before any Job is built, because each Job takes its own copy of conf.
		conf.set("fileinput.count", String.valueOf(allWikiCount));
		
		// Single-step mode: with iterTimes=3 and iterCount=5 this reads iter02, writes iter03, and
		// returns 0 only if the job succeeds.
		if (iterTimes > 0 && iterTimes <= iterCount) {
			return this.runCalPageRank(wikiIter + nf.format(iterTimes - 1), wikiIter + nf.format(iterTimes)) ? 0 : 1;
		} else if (iterTimes == iterCount + 1) {
			this.runGetResult(wikiIter + nf.format(iterTimes - 1), wikiOutput);
			return 0;
		} else {
			// Zero, negative, or values above iterCount+1 all land here and start from the raw
			// input.
			boolean runParse = this.runParseOriginalData(wikiIn, wikiIter + nf.format(0));
			// Zero means parse only.
			if (iterTimes == 0)
				return runParse? 0 : 1;
			boolean iterResult = runParse;
			int runs = 0;
			// Once a pass fails, iterResult stays false and the later passes are skipped; on
			// success runs ends equal to iterCount, so the result job reads the last directory
			// written (iter05 for 5 passes).
			for (runs = 0; runs < iterCount; runs++) {
				if (iterResult)
					iterResult = this.runCalPageRank(wikiIter + nf.format(runs), wikiIter + nf.format(runs + 1));
			}
			if (!iterResult)
				return 1;
			this.runGetResult(wikiIter + nf.format(runs), wikiOutput);
			return 0;
		}
	}
	
	/**
	 * Deletes recursively, so a whole earlier job output directory is removed.
	 */
	private void ensurePathNotExist(String outputPath) throws IOException {
		FileSystem fs = FileSystem.get(conf);
		Path output = new Path(outputPath);
		if (fs.exists(output)) {
			fs.delete(output, true);
		}
	}
	
	public boolean runGetLinksCount(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException {
		ensurePathNotExist(outputPath);
		
		Job job = new Job(conf, "Get links count");
	    job.setJarByClass(ConfiguredWikiPageRanking.class);
	    
	    FileInputFormat.addInputPath(job, new Path(inputPath));
	    FileOutputFormat.setOutputPath(job, new Path(outputPath));
	    
	    job.setMapperClass(LineCountMapper.class);
	    // The reducer can also serve as combiner because summing partial counts gives the same
	    // total.
	    job.setCombinerClass(LineCountReducer.class);
	    job.setReducerClass(LineCountReducer.class);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(IntWritable.class);
	    
	    return job.waitForCompletion(true);
	}
	
	/**
	 * Expects the count job's output to be one line "key\tnumber"; for example "x\t4200\n" becomes
	 * 4200 once the newline is stripped and the line is split on the tab.
	 */
	public int getAllCount(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException {
		Path filePath = new Path(outputPath + "/part-r-00000");
		FileSystem fs = filePath.getFileSystem(conf);
		
		if (!fs.exists(filePath) || conf.get(WIKI_FORCE_COUNT_KEY).equals("true")) {
			runGetLinksCount(inputPath, outputPath);
		}

		FSDataInputStream fileIn = fs.open(filePath);
		FileStatus stat = fs.getFileStatus(filePath);
		// The buffer is sized from the file length cast to int, so the whole file is read in one
		// call.
		byte[] buffer = new byte[(int) stat.getLen()];
		fileIn.readFully(0, buffer);
		fileIn.close();
		String content = new String(buffer);
		// Without this, a trailing newline would stay on the number and Integer.valueOf would
		// fail.
		if (content.endsWith("\n"))
			content = content.substring(0, content.length() - 1);
		return Integer.valueOf(content.split("\\t")[1]);
	}
	
	/**
	 * Writes a SequenceFile of Text keys and Text values across 6 reducers; this becomes iteration
	 * 00, the input of the first ranking pass.
	 */
	public boolean runParseOriginalData(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException {
		ensurePathNotExist(outputPath);
		
		Job job = new Job(conf, "Parse original data");
	    job.setJarByClass(ConfiguredWikiPageRanking.class);
	    job.setOutputFormatClass(SequenceFileOutputFormat.class);
	    
	    FileInputFormat.addInputPath(job, new Path(inputPath));
	    FileOutputFormat.setOutputPath(job, new Path(outputPath));
	    
	    job.setMapperClass(ParseLinksMapper.class);
	    job.setReducerClass(LinksReducer.class);
	    job.setNumReduceTasks(6);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);
	    
	    return job.waitForCompletion(true);
	}
	
	/**
	 * Reads and writes SequenceFiles of the same Text/Text shape, so each pass's output directory
	 * can be fed directly to the next pass.
	 */
	public boolean runCalPageRank(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException {
		ensurePathNotExist(outputPath);
		
		Job job = new Job(conf, "Run calc pagerank");
		job.setJarByClass(ConfiguredWikiPageRanking.class);
		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		
		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		
		job.setMapperClass(PageRankCalMapper.class);
		job.setReducerClass(PageRankCalReducer.class);
		job.setNumReduceTasks(6);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		return job.waitForCompletion(true);
	}
	
	/**
	 * No reducer is set, so Hadoop's identity reducer passes records through sorted by the
	 * ReverseFloatWritable key; the method then exits the JVM instead of returning.
	 */
	public void runGetResult(String inputPath, String outputPath) throws IOException, InterruptedException, ClassNotFoundException {
		ensurePathNotExist(outputPath);
		
		Job job = new Job(conf, "Generate results");
		job.setJarByClass(ConfiguredWikiPageRanking.class);
		job.setInputFormatClass(SequenceFileInputFormat.class);
		
		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		
		job.setMapperClass(ResultMapper.class);
		job.setOutputKeyClass(ReverseFloatWritable.class);
		job.setOutputValueClass(Text.class);
		
		System.exit(job.waitForCompletion(true) ? 0 : 1);
	}

	/**
	 * ToolRunner applies generic options such as -D wiki.iter.runs=3 to the configuration before
	 * run reads it.
	 */
	public static void main(String[] args) throws Exception {
		int exitCode = ToolRunner.run(new ConfiguredWikiPageRanking(), args);
		System.exit(exitCode);
	}
}
