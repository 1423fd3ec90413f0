package aldadex.wab.cache;

public class FrameSequence
{
	public int[] values;

	public int[] breakpoints;

	public int count;

	public ColorInterpolator cache;


	public FrameSequence(int[] values, int[] breakpoints, int count, boolean cacheResult)
	{
		this.cache = null;

		this.values = values;
		this.breakpoints = breakpoints;

		// Scales the caller's array in place, e.g. 5 becomes 5000.
		for (int i = 0; i < this.values.length; ++i)
		{
			this.values[i] = this.values[i] * 1000;
		}

		// A count below 1 is raised to 1.
		this.count = count > 0 ? count : 1;

		if (cacheResult)
		{
			cache = new ColorInterpolator(this, -1);
		}
	}


	/**
	 * With caching on, one shared interpolator is returned. Otherwise ColorInterpolator.obtain is
	 * asked on every call.
	 */
	public ColorInterpolator getFrame()
	{
		if (cache != null)
		{
			return cache;
		}

		return ColorInterpolator.obtain(this);
	}
}
