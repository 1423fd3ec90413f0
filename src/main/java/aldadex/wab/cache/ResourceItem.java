/*
 * Plain record of port, server, user, icon name and password bytes.
 */
package aldadex.wab.cache;

class ResourceItem
{
	public String port;

	public String server;

	public String user;

	public String iconName;

	public byte[] password;
}
