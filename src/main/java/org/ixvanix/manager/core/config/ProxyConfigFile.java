package org.ixvanix.manager.core.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvanix.manager.core.model.Property;
import org.ixvanix.manager.core.model.PropertySection;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;

/**
 * Proxy settings of the installed SDK, kept in {@code <installed>/.info/proxy.conf}. A MANUAL type
 * with a server and a port means "use this HTTP proxy"; anything else is a direct connection.
 */
public class ProxyConfigFile implements Cloneable {
	private static final String FIELD_PROXY_TYPE = "Proxy-type";
	private static final String FIELD_PROXY_SERVER = "Proxy-server";
	private static final String FIELD_PROXY_PORT = "Proxy-port";

	/**
	 * The proxy types; toString() is the value stored in proxy.conf.
	 */
	public enum ProxyType {
		/**
		 * The stored words differ from the enum names, so compare a stored type with toString(),
		 * not name().
		 */
		DIRECT("direct"), MANUAL("manual");

		private String type = "";

		ProxyType(String type) {
			this.type = type;
		}

		public String toString() {
			return type;
		}
	}

	/**
	 * The defaults are direct with an empty server and port. They stay so when load finds no such
	 * keys.
	 */
	private String proxyType = ProxyType.DIRECT.toString();
	private String proxyServer = "";
	private String proxyPort = "";

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Only strings: the shallow copy is already a deep one.
		return super.clone();
	}

	/**
	 * Loads the proxy settings from the file.
	 */
	public void load(String path) throws UMException {
		// There is no null-path shortcut here: a missing file throws CANNOT_READ_FILE.
		List<PropertySection> sections = new PropertyParser().readFromFile(new File(path));
		if (sections == null) {
			throw new UMException(ErrorCode.CANNOT_READ_FILE, path);
		}
		for (PropertySection section : sections) {
			for (Property property : section.getProperties()) {
				String value = property.getValue() == null ? "" : property.getValue();
				if (FIELD_PROXY_TYPE.equals(property.getName())) {
					// Kept as text and not checked against ProxyType, so any stored word is
					// accepted.
					proxyType = value;
				} else if (FIELD_PROXY_SERVER.equals(property.getName())) {
					proxyServer = value;
				} else if (FIELD_PROXY_PORT.equals(property.getName())) {
					proxyPort = value;
				}
			}
		}
	}

	/**
	 * Writes the proxy settings to the file, creating it and its folders when needed.
	 */
	public void saveProxyConfig(String path) throws UMException {
		ArrayList<Property> properties = new ArrayList<Property>();
		// Null fields are written as empty values, which read back as "".
		properties.add(new Property(FIELD_PROXY_TYPE, proxyType == null ? "" : proxyType));
		properties.add(new Property(FIELD_PROXY_SERVER, proxyServer == null ? "" : proxyServer));
		properties.add(new Property(FIELD_PROXY_PORT, proxyPort == null ? "" : proxyPort));

		PropertySection section = new PropertySection();
		section.setProperties(properties);
		List<PropertySection> sections = new ArrayList<PropertySection>();
		sections.add(section);

		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new UMException(ErrorCode.CANNOT_WRITE_FILE, path);
		}
		PropertyParser.writeToFile(sections, file);
	}

	public String getProxyType() {
		return proxyType;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	public String getProxyServer() {
		return proxyServer;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}
}
