package com.daldanix.pagerank.mapreduce.pagerankresult;

import org.apache.hadoop.io.FloatWritable;

/**
 * A float key that sorts largest first; its text form is the float's
 */
public class ReverseFloatWritable extends FloatWritable {
	
	/**
	 * Hadoop needs the no-argument constructor to create the key before reading it back.
	 */
	public ReverseFloatWritable() {
	}
	
	public ReverseFloatWritable(float value) {
		super(value);
	}
	
	@Override
	public int compareTo(FloatWritable other) {
		// Negating the float order makes the shuffle sort put larger ranks first.
		return -super.compareTo(other);
	}
}
