/*
 * An unchanging set of references to nine parallel arrays: the constructor stores them without
 * copying, so later writes to the arrays remain visible. Index i in every array describes the same
 * frame, and the submit test expects each frame as one row in constructor order.
 */
package se.valranor.nenamark;

/**
 * The per-frame arrays a run hands back, one entry per frame, in the order they are submitted.
 */
public class RenderTrace {
	public final int[] frames;
	public final long[] walltimes;
	public final long[] rendertimes;
	public final long[] cputimes;
	public final int[] cube;
	public final int[] reflection;
	public final int[] shadow;
	public final int[] normal;
	public final int[] meta;

	public RenderTrace(int[] frames, long[] walltimes, long[] rendertimes, long[] cputimes,
			int[] cube, int[] reflection, int[] shadow, int[] normal, int[] meta) {
		this.frames = frames;
		this.walltimes = walltimes;
		this.rendertimes = rendertimes;
		this.cputimes = cputimes;
		this.cube = cube;
		this.reflection = reflection;
		this.shadow = shadow;
		this.normal = normal;
		this.meta = meta;
	}
}
