/*
 * Base class for fork/join tasks that cover an inclusive index range from left to right and share
 * one Phaser to signal completion; subclasses supply compute and isRoot, which picks out the
 * top-level task.
 */
package com.telvizo.copynumber.cnppet;

import java.util.concurrent.Phaser;
import java.util.concurrent.RecursiveTask;

/**
 * Basis
 *
 * @param <V>
 */
public abstract class AbstractCnppetTask<V>  extends RecursiveTask<V> {

	private static final long serialVersionUID = 3445865336652718264L;
	
	
	protected int left;
	protected int right;
	protected Phaser phaser;
	
	protected AbstractCnppetTask(int left, int right, Phaser phaser) {
		super();
		this.left = left;
		this.right = right;
		this.phaser= phaser;
	}

	protected abstract boolean isRoot();
	
	@Override
    protected abstract V compute();
	
	public static void main(String[] args) {
	}

}
