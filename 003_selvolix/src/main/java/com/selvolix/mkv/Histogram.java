/*
 * Counts samples in buckets keyed by the sample times 10^precision, rounded up. Bucket keys and
 * their counts sit in two parallel arrays sorted by key, which grow by 10 slots when full.
 * addSample finds or inserts a key by binary search, and getCount, getPercentile and appendTo read
 * the same arrays. clear zeroes the counts but keeps the keys.
 */
package com.selvolix.mkv;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * The Mkv API Histogram class
 */
public class Histogram {

	private static final int OVERFLOW_BUCKET = 60000;
	private final int precision;
	private final int scale;
	private final DecimalFormat formatter;
	private final int maxBucket;
	
	private int capacity;
	private int[] buckets;
	private int[] counts;
	private int size;
	private int total;
	
	public Histogram(int initializeSize, int precision) {
		this.precision = precision;
		
		capacity = initializeSize;
		buckets = new int[initializeSize];
		counts = new int[initializeSize];
		size = 0;
		total = 0;
		
		String format = "#0";
		if (this.precision != 0) {
			format = format + ".";
			for (int i = 0; i < precision; i++) {
				format = format + "0";
			}
		}
		formatter = new DecimalFormat(format);
		
		// For example, precision 2 gives a scale of 100 and a maxBucket of 6,000,000.
		scale = (int) Math.pow(10, precision);
		maxBucket = OVERFLOW_BUCKET * scale;
	}
	
	private int toBucket(double num, int precision) {
		if (num == 0) {
			return 0;
		}
		// For example, with precision 1, the sample 2.31 becomes ceil(23.1) = 24, which prints as
		// 2.4.
		int result = (int) Math.ceil(num * scale);
		// Values beyond ±60000 units, i.e. ±60000*scale in bucket terms, all share
		// the bucket for OVERFLOW_BUCKET units, i.e. maxBucket.
		if (result > maxBucket || result < -maxBucket) {
			return maxBucket;
		}
		return result;
	}

	private int findIndex(int bucket) {
		// The search covers only the first size entries. A miss gives -(insertion point)-1, which
		// becomes the slot that keeps the keys sorted.
		int pos = Arrays.binarySearch(buckets, 0, size, bucket);
		if (pos < 0) {
			pos = -pos -1;
		}
		return pos;
	}

	private void insertBucket(int pos, int bucket) {
		if (size >= capacity) {
			buckets = Arrays.copyOf(buckets, capacity + 10);
			counts = Arrays.copyOf(counts, capacity + 10);
			capacity += 10;
		}
		
		// Shift the entries from pos onwards one place to the right
		for (int i = size; i > pos; i--) {
			buckets[i] = buckets[i - 1];
			counts[i] = counts[i - 1];
		}
		buckets[pos] = bucket;
		counts[pos] = 0;
		size++;
	}
	
	public void addSample(double sample, int howMany) {
		int bucket = toBucket(sample, precision);
		int pos = findIndex(bucket);
		// A new slot is inserted at pos, so the counts[pos] below always refers to this sample's
		// bucket.
		if (pos >= size || (buckets[pos] != bucket)) {
			insertBucket(pos, bucket);
		}
		
		counts[pos] += howMany;
		total += howMany;
	}

	public int getCount(double sample) {
		int bucket = toBucket(sample, precision);
		int pos = findIndex(bucket);
		if (pos < size && buckets[pos] == bucket) {
			return counts[pos];
		} else {
			return Integer.MIN_VALUE + 1;
		}
	}

	public int getTotal() {
		return total;
	}
	
	public int getSize() {
		return size;
	}
	
	public double getPercentile(double rank) {
		// For example, rank 50 with total 10 gives pos 5. With counts 3 and 4, pos goes 2 then -2,
		// so the second bucket is returned.
		double pos = (rank/100) * total;
		double value = Integer.MIN_VALUE + 1;
		
		for (int i = 0; pos >= 0 && i < size; i++) {
			pos -= counts[i];
			value = buckets[i];
			if (pos < 0) {
				break;
			}
		}
		return value/scale;
	}
	
	public void appendTo(StringBuilder result) {
		if (precision != 0) {
			for (int i = 0; i < size - 1; i++) {
				if (counts[i] != 0) {
					result.append(formatter.format(buckets[i] / (double) scale)).append("=").append(counts[i]).append(",");
				}
			}
			// A nonzero total implies an earlier addSample, so size is at least 1 here.
			if (total != 0 && counts[size - 1] != 0) {
				result.append(formatter.format(buckets[size - 1] / (double) scale)).append("=").append(counts[size - 1]);
			}
		} else {
			for (int i = 0; i < size - 1; i++) {
				if (counts[i] != 0) {
					result.append(buckets[i]).append("=").append(counts[i]).append(",");
				}
			}
			if (total != 0 && counts[size - 1] != 0) {
				result.append(buckets[size - 1]).append("=").append(counts[size - 1]);
			}
		}
	}
	
	public void clear() {
		// Keys and size are kept, and appendTo skips the zeroed counts.
		Arrays.fill(counts, 0);
		total = 0;
	}
}
