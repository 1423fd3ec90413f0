package aldadex.wab.cache;

public class FrameSequence
{
	public int[] offsets;

	public int[] colors;

	public int stepCount;

	public ColorInterpolator sharedInterpolator;


	public FrameSequence(int[] offsets, int[] colors, int stepCount, boolean loop)
	{
		this.sharedInterpolator = null;

		this.offsets = offsets;
		this.colors = colors;

		// Scales the caller's array in place, e.g. 5 becomes 5000.
		for (int i = 0; i < this.offsets.length; ++i)
		{
			this.offsets[i] = this.offsets[i] * 1000;
		}

		// A stepCount below 1 is raised to 1.
		this.stepCount = stepCount > 0 ? stepCount : 1;

		if (loop)
		{
			sharedInterpolator = new ColorInterpolator(this, -1);
		}
	}


	/**
	 * With loop set, one shared interpolator is returned. Otherwise ColorInterpolator.obtain is
	 * asked on every call.
	 */
	public ColorInterpolator getInterpolator()
	{
		if (sharedInterpolator != null)
		{
			return sharedInterpolator;
		}

		return ColorInterpolator.obtain(this);
	}
}
