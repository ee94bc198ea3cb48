/*
 * Runs the ConfiguredWikiPageRanking tool on a six-line sample wiki in a temporary folder and
 * checks its outputs: the line count, the links parsed into iter00, one rank iteration against the
 * formula, and the final sorted result. Three tests call the tool in-process through ToolRunner.
 * The two that need the result step start a child JVM. writeWiki refills the fresh folder before
 * each test.
 */
package com.daldanix.pagerank.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfiguredWikiPageRankingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;
	
	/**
	 * A links only to X, not a page of the input; nothing links to D; E has no link
	 */
	@Before
	public void writeWiki() throws Exception {
		dir = tmp.getRoot();
		Files.write(new File(dir, "in").toPath(), Arrays.asList(
				"<page><title>A</title><text>see [[X]]</text></page>",
				"<page><title>B</title><text>[[A|the A page]]</text></page>",
				"<page><title>C</title><text>[[A]] and [[B]]</text></page>",
				"<page><title>D</title><text>[[A]], [[C|see C]]</text></page>",
				"<page><title>E</title><text>no link</text></page>",
				"<text>[[A]] on a line with no title</text>"));
	}
	
	private String[] settings(String... more) {
		List<String> args = new ArrayList<String>(Arrays.asList("-D", "wiki.iter.count=2"));
		for (String setting : new String[] { "wiki.in=in", "wiki.iter=iter", "wiki.out=out", "wiki.count=count" })
			args.addAll(Arrays.asList("-D", setting.replace("=", "=" + dir + "/")));
		for (String setting : more)
			args.addAll(Arrays.asList("-D", setting));
		return args.toArray(new String[0]);
	}
	
	private int run(String... more) throws Exception {
		return ToolRunner.run(new Configuration(), new ConfiguredWikiPageRanking(), settings(more));
	}
	
	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8);
	}
	
	private Map<String, String> readIter(String iter) throws Exception {
		Map<String, String> pages = new HashMap<String, String>();
		// Reads the part- files of an iteration folder as SequenceFiles of Text pairs. If a page
		// appears more than once, the later record replaces the earlier one in the map.
		for (File part : new File(dir, iter).listFiles((d, name) -> name.startsWith("part-"))) {
			try (SequenceFile.Reader reader = new SequenceFile.Reader(new Configuration(), SequenceFile.Reader.file(new Path(part.getPath())))) {
				Text page = new Text(), value = new Text();
				while (reader.next(page, value))
					pages.put(page.toString(), value.toString());
			}
		}
		return pages;
	}
	
	@Test
	public void countsPagesAndParsesLinks() throws Exception {
		assertEquals(0, run("wiki.iter.runs=0"));
		// Six lines are counted, the line with no title included, since the count is of lines, not
		// pages.
		assertEquals("count\t6\n", read("count/part-r-00000"));
		Map<String, String> pages = readIter("iter00");
		assertEquals("1.0\tX", pages.get("A"));
		assertEquals("1.0\tA", pages.get("B"));
		// Only A to D keep records: E has no link, the last line has no title, and no line carries
		// X as its title.
		assertEquals(4, pages.size());
		assertFalse(pages.containsKey("E"));
	}
	
	@Test
	public void keepsCountUnlessForced() throws Exception {
		new File(dir, "count").mkdir();
		Files.write(new File(dir, "count/part-r-00000").toPath(), "count\t99\n".getBytes(StandardCharsets.UTF_8));
		// The count file already exists, so the made-up 99 survives; forcecount=true makes the
		// tool count again, giving 6.
		assertEquals(0, run("wiki.iter.runs=0"));
		assertEquals("count\t99\n", read("count/part-r-00000"));
		assertEquals(0, run("wiki.iter.runs=0", "forcecount=true"));
		assertEquals("count\t6\n", read("count/part-r-00000"));
	}
	
	/**
	 * N = 6, (1 - d) / N = 0.025: A gets all of B, half of C, half of D; B half of C; C half of D; D nothing
	 */
	@Test
	public void iterationRanksByTheFormula() throws Exception {
		assertEquals(0, run("wiki.iter.runs=0"));
		// Iteration 01 is built from the iter00 that the first run wrote.
		assertEquals(0, run("wiki.iter.runs=1"));
		Map<String, String> pages = readIter("iter01");
		assertEquals(4, pages.size());
		// For A, 0.025 + 0.85 * (1 + 0.5 + 0.5) = 1.725.
		assertRank(0.025 + 0.85 * 2, "X", pages.get("A"));
		assertRank(0.025 + 0.85 * 0.5, "A", pages.get("B"));
		// Both link orders are accepted, so the check does not depend on the order the links were
		// joined in.
		assertRank(0.025 + 0.85 * 0.5, "A,B", pages.get("C").replace("B,A", "A,B"));
		assertRank(0.025, "A,C", pages.get("D").replace("C,A", "A,C"));
	}
	
	private void assertRank(double rank, String links, String value) {
		String[] rankAndLinks = value.split("\t");
		// The float read back is compared to a double within 1e-5.
		assertEquals(rank, Float.parseFloat(rankAndLinks[0]), 1e-5);
		assertEquals(links, rankAndLinks[1]);
	}
	
	/**
	 * runGetResult() ends the JVM, so the program's main runs in a child JVM, as users start it
	 */
	private int start(String... more) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), ConfiguredWikiPageRanking.class.getName()));
		command.addAll(Arrays.asList(settings(more)));
		// inheritIO shows the child's output in the test's own output, and waitFor returns the
		// child's exit code.
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}
	
	private void assertRanked(String... more) throws Exception {
		assertEquals(0, start(more));
		String[] lines = read("out/part-r-00000").split("\n");
		assertEquals(4, lines.length);
		// Each output line is rank, tab, page. A has the largest rank and must come first, and no
		// later rank may exceed the one before it.
		assertEquals("A", lines[0].split("\t")[1]);
		for (int i = 1; i < lines.length; i++)
			assertFalse(Float.parseFloat(lines[i].split("\t")[0]) > Float.parseFloat(lines[i - 1].split("\t")[0]));
	}
	
	@Test
	public void ranksWholePipelineThenResultAlone() throws Exception {
		assertRanked();
		// The full run's result is moved aside so the second run writes a new out folder, and that
		// file must match it exactly.
		new File(dir, "out").renameTo(new File(dir, "pipeline"));
		assertRanked("wiki.iter.runs=3");
		assertEquals(read("pipeline/part-r-00000"), read("out/part-r-00000"));
	}
	
	/**
	 * The count is kept, the parse fails on input that is not gzip: the earlier run's iterations must not be ranked
	 */
	@Test
	public void failedParseEndsTheRunWithAnError() throws Exception {
		assertRanked();
		Files.write(new File(dir, "in.gz").toPath(), "not gzip\n".getBytes(StandardCharsets.UTF_8));
		// The child must end with exit status 1, not 0.
		assertEquals(1, start("wiki.in=" + dir + "/in.gz"));
	}
}
