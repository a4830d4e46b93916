/*
 * Holds a gateway's name and URL as a fixed pair, with equals and hashCode that treat a null field
 * as equal only to null, so instances can serve as keys in hash sets and maps.
 */
package de.quataro.lattoconnect;

/**
 * A gateway found by the mDNS search: its service name and the first URL it announces.
 * Two services are equal when both name and url are equal.
 */
public class Service {

	public final String name;
	public final String url;

	public Service(String name, String url) {
		this.name = name;
		this.url = url;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Service)) return false;
		Service other = (Service) o;
		return (name == null ? other.name == null : name.equals(other.name))
				&& (url == null ? other.url == null : url.equals(other.url));
	}

	@Override
	public int hashCode() {
		// A null field hashes as 0, which keeps hashCode in step with equals.
		return 31 * (name == null ? 0 : name.hashCode()) + (url == null ? 0 : url.hashCode());
	}
}
