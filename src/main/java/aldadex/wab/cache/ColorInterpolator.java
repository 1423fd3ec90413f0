/*
 * Animates colors over fixed step counts, using pooled instances plus one shared instance per
 * source. obtain() hands out the next pool slot, and release() only queues an instance; slots are
 * compacted at the end of updateAll(). getColor() on a source's shared instance registers it, so
 * that instance is advanced only in updates after its color was read. updateAll() advances the
 * registered instances, then every active pooled one, then applies the queued releases.
 */
package aldadex.wab.cache;

/**
 * Steps a color linearly through source.colors, one step per updateAll(). source.offsets
 * places each color on a 0 to 100000 scale, and both arrays need at least two entries with
 * strictly rising offsets.
 */
public class ColorInterpolator
{
	private FrameSequence source;
	private int[] offsets;
	public int[] colors;
	private int color;
	/**
	 * step counts completed steps, segment is the index of the color pair being blended, and
	 * segment_length is that pair's offset span.
	 */
	private int step;
	private int segment;
	private int segment_length;
	private int start_red;
	private int start_green;
	private int start_blue;
	/**
	 * Signed change per channel from the segment's start color to its end color, so a channel can
	 * fall as well as rise.
	 */
	private int delta_red;
	private int delta_green;
	private int delta_blue;
	/**
	 * Position in pool, kept current by releaseAll() when instances swap slots.
	 */
	private int pool_index;
	
	private static ColorInterpolator[] pool = new ColorInterpolator[30];
	private static int pool_size = 0;

	private static ColorInterpolator[] released = new ColorInterpolator[30];
	private static int released_size = 0;

	private static ColorInterpolator[] tracked = new ColorInterpolator[10];
	private static int tracked_size = 0;

	public ColorInterpolator(FrameSequence source, int pool_index)
	{
		init(source, pool_index);
	}

	/**
	 * Rewinds to the first segment with color set to colors[0], so a pooled instance can be reused
	 * for another source.
	 */
	public void init(FrameSequence source, int pool_index)
	{
		this.source = source;
		colors = source.colors;
		offsets = source.offsets;
		this.pool_index = pool_index;

		step = 0;
		segment = 0;
		color = this.source.colors[segment];
		segment_length =
			offsets[segment + 1] - offsets[segment];

		start_red = (colors[segment] & 0xff0000) >> 16;
		start_green = (colors[segment] & 0x00ff00) >> 8;
		start_blue = colors[segment] & 0x0000ff;

		delta_red =
			((colors[segment + 1] & 0xff0000) >> 16) - start_red;
		delta_green =
			((colors[segment + 1] & 0x00ff00) >> 8) - start_green;
		delta_blue =
			(colors[segment + 1] & 0x0000ff) - start_blue;
	}

	public int getColor()
	{
		if (source.sharedInterpolator == this)
			track(this);

		return color;
	}

	private void advance()
	{
		// Past the last step, a looping source restarts from its first color and keeps its
		// pool slot (-1 for the source's own shared instance, which release() ignores).
		if (step >= source.stepCount)
		{
			color = colors[colors.length - 1];

			if (source.sharedInterpolator == null)
				return;
			else
				init(source, pool_index);
		}

		// Progress on the offset scale, e.g. step 5 of stepCount 10 gives 50000.
		int progress =
			(step * 1000 * 100) / source.stepCount;

		if (segment < offsets.length - 1)
		{
			// A loop rather than an if, so one step can skip several short segments.
			while (progress >= offsets[segment + 1])
			{
				segment++;
				segment_length =
					offsets[segment + 1] - offsets[segment];

				start_red = (colors[segment] & 0xff0000) >> 16;
				start_green = (colors[segment] & 0x00ff00) >> 8;
				start_blue = colors[segment] & 0x0000ff;

				delta_red =
					((colors[segment + 1] & 0xff0000) >> 16) -
					start_red;
				delta_green =
					((colors[segment + 1] & 0x00ff00) >> 8) -
					start_green;
				delta_blue =
					(colors[segment + 1] & 0x0000ff) - start_blue;
			}
		}

		// Fraction of the current segment in thousandths, e.g. progress 50000 over offsets
		// 0..100000 gives 500.
		int segment_position =
			((progress - offsets[segment]) * 1000) /
			segment_length;

		// Each channel is start plus delta times the fraction, e.g. red from 0 to 200 at 500 gives
		// 100.
		color =
			0 +
			((start_red +
				(delta_red * segment_position) / 1000) << 16) +
			((start_green +
				(delta_green * segment_position) / 1000) << 8) +
			(start_blue +
				(delta_blue * segment_position) / 1000);

		step++;
	}

	/**
	 * Moving step to stepCount makes the next advance() apply the end-of-run branch.
	 */
	public void seekEnd()
	{
		color = colors[colors.length - 1];
		step = source.stepCount;
	}

	public static synchronized ColorInterpolator obtain(
		FrameSequence source)
	{
		if (pool_size >= pool.length)
		{
			ColorInterpolator[] new_pool =
				new ColorInterpolator[pool.length * 2];

			System.arraycopy(pool, 0, new_pool, 0, pool.length);
			pool = new_pool;
		}

		// Slots past pool_size keep earlier instances, which are reinitialised instead of
		// allocated.
		ColorInterpolator rval = pool[pool_size];

		if (rval == null)
		{
			rval = new ColorInterpolator(source, pool_size);
			pool[pool_size] = rval;
		}
		else
			rval.init(source, pool_size);

		pool_size++;
		return rval;
	}

	/**
	 * Repeat releases of the same instance before an update are ignored.
	 */
	public static synchronized void release(ColorInterpolator ci)
	{
		if (ci.pool_index == -1)
			return;

		for (int j = released_size - 1; j >= 0; j--)
		{
			if (released[j] == ci)
				return;
		}

		if (released_size >= released.length)
		{
			ColorInterpolator[] new_released =
				new ColorInterpolator[released.length * 2];

			System.arraycopy(released, 0, new_released, 0, released.length);

			released = new_released;
		}

		released[released_size++] = ci;
	}

	private static synchronized void releaseAll()
	{
		for (int j = released_size - 1; j >= 0; j--)
		{
			ColorInterpolator ci = released[j];
			pool_size--;
			// Moves the last active instance into the freed slot, then parks the released one just
			// past the active range.
			pool[ci.pool_index] = pool[pool_size];
			pool[ci.pool_index].pool_index = ci.pool_index;
			pool[pool_size] = ci;

			released[j] = null;
		}

		released_size = 0;
	}

	/**
	 * Instances stay in the array for reuse by obtain().
	 */
	public static void resetPool()
	{
		pool_size = 0;
	}

	/**
	 * Covers only pooled instances, not tracked shared ones.
	 */
	public static void seekAllEnd()
	{
		for (int j = pool_size - 1; j >= 0; j--)
		{
			pool[j].seekEnd();
		}
	}

	private static void track(ColorInterpolator ci)
	{
		for (int j = tracked_size - 1; j >= 0; j--)
		{
			if (tracked[j] == ci)
				return;
		}

		if (tracked_size == tracked.length)
		{
			ColorInterpolator[] new_tracked =
				new ColorInterpolator[tracked.length * 2];

			System.arraycopy(tracked, 0, new_tracked, 0, tracked.length);
			tracked = new_tracked;
		}

		tracked[tracked_size++] = ci;
	}

	public static void updateAll()
	{
		for (int j = tracked_size - 1; j >= 0; j--)
		{
			tracked[j].advance();
		}

		// Shared instances must be read again via getColor() to advance in the next update.
		tracked_size = 0;

		for (int j = pool_size - 1; j >= 0; j--)
		{
			pool[j].advance();
		}

		// Runs last, so slots are not rearranged while this update's loops run.
		releaseAll();
	}
}
