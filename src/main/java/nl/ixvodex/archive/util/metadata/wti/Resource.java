package nl.ixvodex.archive.util.metadata.wti;

/** A named resource of a wti metadata file: an online URL or a path relative in the SVN repository. */
public final class Resource {
	private final String name;
	private final String url;

	public Resource(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
