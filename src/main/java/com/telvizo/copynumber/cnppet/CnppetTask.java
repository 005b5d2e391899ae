/*
 * Walks a list of sequence records as a fork/join task over an inclusive index range and prints,
 * for each record, its name and the length of its array in the shared result map. compute splits
 * off the first index and calls compute on both halves directly rather than forking them, so the
 * records are handled in order on the calling thread, with recursion depth growing by one per
 * record. Every constructed task registers with the Phaser. Tasks below the root deregister when
 * they finish, and the root arrives and waits for the phase to advance. The result map is passed
 * through unchanged.
 */
package com.telvizo.copynumber.cnppet;

import com.telvizo.copynumber.entities.StreamBed;

import htsjdk.samtools.SAMSequenceRecord;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Phaser;

public class CnppetTask extends AbstractCnppetTask<HashMap<SAMSequenceRecord, double[]>> {
	
	private List<SAMSequenceRecord> seqs;
	private String sample, ref; 
	/**
	 * The defaults of 1 are overwritten by every constructor; the short constructor passes 0 for
	 * both counts.
	 */
	private int totalSampleCount = 1, totalRefCount = 1;
	
	public int getTotalSampleCount() {
		return totalSampleCount;
	}

	public void setTotalSampleCount(int totalSampleCount) {
		this.totalSampleCount = totalSampleCount;
	}

	public int getTotalRefCount() {
		return totalRefCount;
	}

	public void setTotalRefCount(int totalRefCount) {
		this.totalRefCount = totalRefCount;
	}

	public HashMap<SAMSequenceRecord, double[]> getResult() {
		return result;
	}

	public void setResult(HashMap<SAMSequenceRecord, double[]> result) {
		this.result = result;
	}

	private HashMap<SAMSequenceRecord, List<StreamBed>> design = null;
	private HashMap<SAMSequenceRecord, double[]> result = null;
	
	
	public CnppetTask(Phaser phaser, String sample, String reference, List<SAMSequenceRecord> recs, HashMap<SAMSequenceRecord, double[]> result,
			HashMap<SAMSequenceRecord, List<StreamBed>> design) {
		// The root spans indices 0 to size - 1; an empty list gives a right of -1.
		this(0, recs.size() - 1, phaser, recs, sample, reference, result, design, 0, 0);
		
	}		

	/**
	 * @return the design
	 */
	public HashMap<SAMSequenceRecord, List<StreamBed>> getDesign() {
		return design;
	}

	/**
	 * @param design the design to set
	 */
	public void setDesign(HashMap<SAMSequenceRecord, List<StreamBed>> design) {
		this.design = design;
	}

	public CnppetTask(int left, int right, Phaser phaser, List<SAMSequenceRecord> recs, String sample, 
				String reference, HashMap<SAMSequenceRecord, double[]> result, HashMap<SAMSequenceRecord, List<StreamBed>> design,
				int totalSampleCount, int totalRefCount) {
		
		super(left, right, phaser);
		this.seqs = recs; 
		this.sample = sample;
		this.ref = reference;
		this.result = result;
		this.design = design;
		this.totalSampleCount = totalSampleCount;
		this.totalRefCount = totalRefCount;
		
		
		// Registration happens in the constructor, so each child adds a Phaser party before its
		// compute runs.
		this.phaser.register();
	}	

	@Override
	protected HashMap<SAMSequenceRecord, double[]> compute() {
		
		// split off the first sequence and handle the rest recursively
		if (this.right - this.left > 0)
		{
			// The range splits into one leaf for this.left and a task for the rest: range 0..2
			// becomes 0..0 and 1..2, and 1..2 then becomes 1..1 and 2..2.
			CnppetTask left = new CnppetTask(this.left, this.left, phaser,
					this.seqs, sample, ref, result, design, totalSampleCount, totalRefCount);
			CnppetTask right = new CnppetTask(this.left + 1, this.right, phaser,
					this.seqs, sample, ref, result, design, totalSampleCount, totalRefCount);
			// Both halves run synchronously, and the right half first, so later records print
			// before earlier ones.
			right.compute();
			left.compute(); 
		}
		else
		{
			result = process(); 	
		}
		
		if (isRoot())
		{
			// By this point every child has already deregistered, so among the tasks created here
			// only the root is left to arrive.
			phaser.arriveAndAwaitAdvance();// wait for all to complete 
			return result; 
		}
		else
		{
			phaser.arriveAndDeregister();
			++this.left; 
		}
		
		return result;
		
	}
	
	@Override
	protected boolean isRoot() {
		// True only for a range as wide as the whole list; for three records, 0..2 gives 2 == 2.
		// An empty list gives -1 == -1, so it is also treated as the root.
		return this.right - this.left == seqs.size() - 1;
	}

	private HashMap<SAMSequenceRecord, double[]> process() {
		try {
			// A record missing from the result map, or an empty list, throws here; the exception
			// is printed and the unchanged map is still returned.
			System.out.println(seqs.get(this.left).getSequenceName() + " " + result.get(seqs.get(this.left)).length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static void main(String[] args) {
	}

}
