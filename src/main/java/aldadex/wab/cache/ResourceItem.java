package aldadex.wab.cache;

/**
 * Plain data holder with no behaviour. Every field starts as null.
 */
class ResourceItem
{
	public String address;

	public String name;

	public String label;

	public String mimeType;

	public byte[] payload;
}
