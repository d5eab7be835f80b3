package unnamed;

import java.io.InputStream;

public final class ResourceLoader2
{
	private String root;

	public ResourceLoader2(String root)
	{
		this.root = root;
	}

	/** Opens an AssetTable file under the root; null when it is missing. */
	public final InputStream openStream(int index)
	{
		return getClass().getResourceAsStream(root + AssetTable.fileNames[index]);
	}
}
