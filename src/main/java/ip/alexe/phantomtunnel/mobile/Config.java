/*
 * Holds connection settings in a Go-side object that Java reaches only through native getters and
 * setters, identified by the int refnum. A new Config creates that object through __New, while
 * Config(int) wraps one that already exists; both register the proxy with go.Seq.trackGoRef.
 * equals, hashCode and toString read every field back through the native getters at call time, so
 * their results follow later setter calls. The three walk the fields in the same order, and a
 * field added to the accessors must be added to all three to keep equal configs hashing alike.
 */
package ip.alexe.phantomtunnel.mobile;

/**
 * Being final, the class keeps its native accessors and incRefnum from being overridden;
 * go.Seq.Proxy is the contract through which the go.Seq runtime obtains refnum.
 */
public final class Config implements go.Seq.Proxy {
	static {
		// Runs once during class initialization, before any constructor or native method of Config
		// can execute.
		Mobile.touch();
	}

	/**
	 * Compares field by field through the native getters and returns false at the first
	 * difference, so a mismatch in Server stops before any other getter runs; a full match costs
	 * 33 getter calls on each side.
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is already false for null, so the null test only short-circuits; an object of
		// any other type never equals a Config.
		if (o == null || !(o instanceof Config)) {
			return false;
		}
		Config that = (Config) o;
		String this_Server = getServer();
		String that_Server = that.getServer();
		// Null-tolerant string comparison: two nulls match, null against a value fails, and
		// otherwise String.equals decides; for example null against "x" returns false here, and
		// "x" against null fails in the else branch because "x".equals(null) is false. Every
		// string field below repeats this pattern.
		if (this_Server == null) {
			if (that_Server != null) {
			return false;
			}
		} else if (!this_Server.equals(that_Server)) {
			return false;
		}
		String this_Key = getKey();
		String that_Key = that.getKey();
		if (this_Key == null) {
			if (that_Key != null) {
			return false;
			}
		} else if (!this_Key.equals(that_Key)) {
			return false;
		}
		String this_Token = getToken();
		String that_Token = that.getToken();
		if (this_Token == null) {
			if (that_Token != null) {
			return false;
			}
		} else if (!this_Token.equals(that_Token)) {
			return false;
		}
		String this_IdentityKey = getIdentityKey();
		String that_IdentityKey = that.getIdentityKey();
		if (this_IdentityKey == null) {
			if (that_IdentityKey != null) {
			return false;
			}
		} else if (!this_IdentityKey.equals(that_IdentityKey)) {
			return false;
		}
		// Primitive booleans are compared with !=, so KeyFirst, TLS, TLSSkipVerify, BlockTrackers,
		// PowerSave and ServerAddressFresh have no null case.
		if (getKeyFirst() != that.getKeyFirst()) {
			return false;
		}
		String this_DeviceKey = getDeviceKey();
		String that_DeviceKey = that.getDeviceKey();
		if (this_DeviceKey == null) {
			if (that_DeviceKey != null) {
			return false;
			}
		} else if (!this_DeviceKey.equals(that_DeviceKey)) {
			return false;
		}
		String this_AuthURL = getAuthURL();
		String that_AuthURL = that.getAuthURL();
		if (this_AuthURL == null) {
			if (that_AuthURL != null) {
			return false;
			}
		} else if (!this_AuthURL.equals(that_AuthURL)) {
			return false;
		}
		String this_NetworkID = getNetworkID();
		String that_NetworkID = that.getNetworkID();
		if (this_NetworkID == null) {
			if (that_NetworkID != null) {
			return false;
			}
		} else if (!this_NetworkID.equals(that_NetworkID)) {
			return false;
		}
		String this_ExtraNetworkIDs = getExtraNetworkIDs();
		String that_ExtraNetworkIDs = that.getExtraNetworkIDs();
		if (this_ExtraNetworkIDs == null) {
			if (that_ExtraNetworkIDs != null) {
			return false;
			}
		} else if (!this_ExtraNetworkIDs.equals(that_ExtraNetworkIDs)) {
			return false;
		}
		String this_CoordURL = getCoordURL();
		String that_CoordURL = that.getCoordURL();
		if (this_CoordURL == null) {
			if (that_CoordURL != null) {
			return false;
			}
		} else if (!this_CoordURL.equals(that_CoordURL)) {
			return false;
		}
		String this_CoordCertPin = getCoordCertPin();
		String that_CoordCertPin = that.getCoordCertPin();
		if (this_CoordCertPin == null) {
			if (that_CoordCertPin != null) {
			return false;
			}
		} else if (!this_CoordCertPin.equals(that_CoordCertPin)) {
			return false;
		}
		String this_DeviceName = getDeviceName();
		String that_DeviceName = that.getDeviceName();
		if (this_DeviceName == null) {
			if (that_DeviceName != null) {
			return false;
			}
		} else if (!this_DeviceName.equals(that_DeviceName)) {
			return false;
		}
		String this_AppVersion = getAppVersion();
		String that_AppVersion = that.getAppVersion();
		if (this_AppVersion == null) {
			if (that_AppVersion != null) {
			return false;
			}
		} else if (!this_AppVersion.equals(that_AppVersion)) {
			return false;
		}
		String this_LocalAddrs = getLocalAddrs();
		String that_LocalAddrs = that.getLocalAddrs();
		if (this_LocalAddrs == null) {
			if (that_LocalAddrs != null) {
			return false;
			}
		} else if (!this_LocalAddrs.equals(that_LocalAddrs)) {
			return false;
		}
		String this_Transport = getTransport();
		String that_Transport = that.getTransport();
		if (this_Transport == null) {
			if (that_Transport != null) {
			return false;
			}
		} else if (!this_Transport.equals(that_Transport)) {
			return false;
		}
		String this_WSPath = getWSPath();
		String that_WSPath = that.getWSPath();
		if (this_WSPath == null) {
			if (that_WSPath != null) {
			return false;
			}
		} else if (!this_WSPath.equals(that_WSPath)) {
			return false;
		}
		String this_Obfs = getObfs();
		String that_Obfs = that.getObfs();
		if (this_Obfs == null) {
			if (that_Obfs != null) {
			return false;
			}
		} else if (!this_Obfs.equals(that_Obfs)) {
			return false;
		}
		String this_SocksAddr = getSocksAddr();
		String that_SocksAddr = that.getSocksAddr();
		if (this_SocksAddr == null) {
			if (that_SocksAddr != null) {
			return false;
			}
		} else if (!this_SocksAddr.equals(that_SocksAddr)) {
			return false;
		}
		if (getTLS() != that.getTLS()) {
			return false;
		}
		if (getTLSSkipVerify() != that.getTLSSkipVerify()) {
			return false;
		}
		String this_RealityPublicKey = getRealityPublicKey();
		String that_RealityPublicKey = that.getRealityPublicKey();
		if (this_RealityPublicKey == null) {
			if (that_RealityPublicKey != null) {
			return false;
			}
		} else if (!this_RealityPublicKey.equals(that_RealityPublicKey)) {
			return false;
		}
		String this_RealityShortID = getRealityShortID();
		String that_RealityShortID = that.getRealityShortID();
		if (this_RealityShortID == null) {
			if (that_RealityShortID != null) {
			return false;
			}
		} else if (!this_RealityShortID.equals(that_RealityShortID)) {
			return false;
		}
		String this_RealityServerName = getRealityServerName();
		String that_RealityServerName = that.getRealityServerName();
		if (this_RealityServerName == null) {
			if (that_RealityServerName != null) {
			return false;
			}
		} else if (!this_RealityServerName.equals(that_RealityServerName)) {
			return false;
		}
		String this_RealityFingerprint = getRealityFingerprint();
		String that_RealityFingerprint = that.getRealityFingerprint();
		if (this_RealityFingerprint == null) {
			if (that_RealityFingerprint != null) {
			return false;
			}
		} else if (!this_RealityFingerprint.equals(that_RealityFingerprint)) {
			return false;
		}
		if (getBlockTrackers() != that.getBlockTrackers()) {
			return false;
		}
		if (getPowerSave() != that.getPowerSave()) {
			return false;
		}
		String this_SystemDNS = getSystemDNS();
		String that_SystemDNS = that.getSystemDNS();
		if (this_SystemDNS == null) {
			if (that_SystemDNS != null) {
			return false;
			}
		} else if (!this_SystemDNS.equals(that_SystemDNS)) {
			return false;
		}
		// HotspotProxyPort is a primitive long compared by value, so no null case applies.
		if (getHotspotProxyPort() != that.getHotspotProxyPort()) {
			return false;
		}
		String this_HotspotProxyUser = getHotspotProxyUser();
		String that_HotspotProxyUser = that.getHotspotProxyUser();
		if (this_HotspotProxyUser == null) {
			if (that_HotspotProxyUser != null) {
			return false;
			}
		} else if (!this_HotspotProxyUser.equals(that_HotspotProxyUser)) {
			return false;
		}
		String this_HotspotProxyPass = getHotspotProxyPass();
		String that_HotspotProxyPass = that.getHotspotProxyPass();
		if (this_HotspotProxyPass == null) {
			if (that_HotspotProxyPass != null) {
			return false;
			}
		} else if (!this_HotspotProxyPass.equals(that_HotspotProxyPass)) {
			return false;
		}
		String this_BypassDomains = getBypassDomains();
		String that_BypassDomains = that.getBypassDomains();
		if (this_BypassDomains == null) {
			if (that_BypassDomains != null) {
			return false;
			}
		} else if (!this_BypassDomains.equals(that_BypassDomains)) {
			return false;
		}
		String this_BypassKnownIPs = getBypassKnownIPs();
		String that_BypassKnownIPs = that.getBypassKnownIPs();
		if (this_BypassKnownIPs == null) {
			if (that_BypassKnownIPs != null) {
			return false;
			}
		} else if (!this_BypassKnownIPs.equals(that_BypassKnownIPs)) {
			return false;
		}
		if (getServerAddressFresh() != that.getServerAddressFresh()) {
			return false;
		}
		// Reached only when all 33 fields matched.
		return true;
	}

	/**
	 * Boxes the 33 getter results into an array and lets Arrays.hashCode fold them as h = 31*h +
	 * element hash starting from 1, where null adds 0, Boolean true 1231 and false 1237, and a
	 * Long (int)(v ^ (v >>> 32)), so a port of 8080 adds 8080 at its position. Using the same
	 * fields as equals, with String and boxed equality agreeing with equals, keeps equal configs
	 * at equal hash codes; reordering elements changes the value but not that rule.
	 */
	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {
			getServer(),
			getKey(),
			getToken(),
			getIdentityKey(),
			getKeyFirst(),
			getDeviceKey(),
			getAuthURL(),
			getNetworkID(),
			getExtraNetworkIDs(),
			getCoordURL(),
			getCoordCertPin(),
			getDeviceName(),
			getAppVersion(),
			getLocalAddrs(),
			getTransport(),
			getWSPath(),
			getObfs(),
			getSocksAddr(),
			getTLS(),
			getTLSSkipVerify(),
			getRealityPublicKey(),
			getRealityShortID(),
			getRealityServerName(),
			getRealityFingerprint(),
			getBlockTrackers(),
			getPowerSave(),
			getSystemDNS(),
			getHotspotProxyPort(),
			getHotspotProxyUser(),
			getHotspotProxyPass(),
			getBypassDomains(),
			getBypassKnownIPs(),
			getServerAddressFresh()
		});
	}

	/**
	 * Writes each field as Name:value followed by a comma, the last included, so the text ends in
	 * ",}"; a null string prints as "null" through StringBuilder.append, for example Server:null,.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Config").append("{");
		b.append("Server:").append(getServer()).append(",");
		b.append("Key:").append(getKey()).append(",");
		b.append("Token:").append(getToken()).append(",");
		b.append("IdentityKey:").append(getIdentityKey()).append(",");
		b.append("KeyFirst:").append(getKeyFirst()).append(",");
		b.append("DeviceKey:").append(getDeviceKey()).append(",");
		b.append("AuthURL:").append(getAuthURL()).append(",");
		b.append("NetworkID:").append(getNetworkID()).append(",");
		b.append("ExtraNetworkIDs:").append(getExtraNetworkIDs()).append(",");
		b.append("CoordURL:").append(getCoordURL()).append(",");
		b.append("CoordCertPin:").append(getCoordCertPin()).append(",");
		b.append("DeviceName:").append(getDeviceName()).append(",");
		b.append("AppVersion:").append(getAppVersion()).append(",");
		b.append("LocalAddrs:").append(getLocalAddrs()).append(",");
		b.append("Transport:").append(getTransport()).append(",");
		b.append("WSPath:").append(getWSPath()).append(",");
		b.append("Obfs:").append(getObfs()).append(",");
		b.append("SocksAddr:").append(getSocksAddr()).append(",");
		b.append("TLS:").append(getTLS()).append(",");
		b.append("TLSSkipVerify:").append(getTLSSkipVerify()).append(",");
		b.append("RealityPublicKey:").append(getRealityPublicKey()).append(",");
		b.append("RealityShortID:").append(getRealityShortID()).append(",");
		b.append("RealityServerName:").append(getRealityServerName()).append(",");
		b.append("RealityFingerprint:").append(getRealityFingerprint()).append(",");
		b.append("BlockTrackers:").append(getBlockTrackers()).append(",");
		b.append("PowerSave:").append(getPowerSave()).append(",");
		b.append("SystemDNS:").append(getSystemDNS()).append(",");
		b.append("HotspotProxyPort:").append(getHotspotProxyPort()).append(",");
		b.append("HotspotProxyUser:").append(getHotspotProxyUser()).append(",");
		b.append("HotspotProxyPass:").append(getHotspotProxyPass()).append(",");
		b.append("BypassDomains:").append(getBypassDomains()).append(",");
		b.append("BypassKnownIPs:").append(getBypassKnownIPs()).append(",");
		b.append("ServerAddressFresh:").append(getServerAddressFresh()).append(",");
		return b.append("}").toString();
	}

	/**
	 * Creates a new Go-side Config through __New and registers this proxy for the returned refnum
	 * with go.Seq.trackGoRef.
	 */
	public Config() {
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	/**
	 * Each get/set pair below reads or writes one field of the Go-side object on every call; Java
	 * caches nothing, so two getter calls can see different values if a setter runs between them.
	 */
	public final native String getServer();
	public final native void setServer(String v);

	public final native String getKey();
	public final native void setKey(String v);

	public final native String getToken();
	public final native void setToken(String v);

	public final native String getIdentityKey();
	public final native void setIdentityKey(String v);

	/**
	 * Boolean accessors use primitive boolean, which equals compares with != and hashCode boxes to
	 * Boolean.
	 */
	public final native boolean getKeyFirst();
	public final native void setKeyFirst(boolean v);

	public final native String getDeviceKey();
	public final native void setDeviceKey(String v);

	public final native String getAuthURL();
	public final native void setAuthURL(String v);

	public final native String getNetworkID();
	public final native void setNetworkID(String v);

	public final native String getExtraNetworkIDs();
	public final native void setExtraNetworkIDs(String v);

	public final native String getCoordURL();
	public final native void setCoordURL(String v);

	public final native String getCoordCertPin();
	public final native void setCoordCertPin(String v);

	public final native String getDeviceName();
	public final native void setDeviceName(String v);

	public final native String getAppVersion();
	public final native void setAppVersion(String v);

	public final native String getLocalAddrs();
	public final native void setLocalAddrs(String v);

	public final native String getTransport();
	public final native void setTransport(String v);

	public final native String getWSPath();
	public final native void setWSPath(String v);

	public final native String getObfs();
	public final native void setObfs(String v);

	public final native String getSocksAddr();
	public final native void setSocksAddr(String v);

	public final native boolean getTLS();
	public final native void setTLS(boolean v);

	public final native boolean getTLSSkipVerify();
	public final native void setTLSSkipVerify(boolean v);

	public final native String getRealityPublicKey();
	public final native void setRealityPublicKey(String v);

	public final native String getRealityShortID();
	public final native void setRealityShortID(String v);

	public final native String getRealityServerName();
	public final native void setRealityServerName(String v);

	public final native String getRealityFingerprint();
	public final native void setRealityFingerprint(String v);

	public final native boolean getBlockTrackers();
	public final native void setBlockTrackers(boolean v);

	public final native boolean getPowerSave();
	public final native void setPowerSave(boolean v);

	public final native String getSystemDNS();
	public final native void setSystemDNS(String v);

	/**
	 * The port travels as a 64-bit long; equals compares it with != and hashCode boxes it to Long.
	 */
	public final native long getHotspotProxyPort();
	public final native void setHotspotProxyPort(long v);

	public final native String getHotspotProxyUser();
	public final native void setHotspotProxyUser(String v);

	public final native String getHotspotProxyPass();
	public final native void setHotspotProxyPass(String v);

	public final native String getBypassDomains();
	public final native void setBypassDomains(String v);

	public final native String getBypassKnownIPs();
	public final native void setBypassKnownIPs(String v);

	public final native boolean getServerAddressFresh();
	public final native void setServerAddressFresh(boolean v);

	/**
	 * Wraps an existing Go-side Config identified by refnum instead of creating one, and registers
	 * it the same way as the no-argument constructor.
	 */
	public Config(int refnum) {
		this.refnum = refnum;
		go.Seq.trackGoRef(refnum, this);
	}
	
	/**
	 * Sole Java field, the int that go.Seq uses to identify the Go-side object; being final, a
	 * proxy never switches to another object.
	 */
	private final int refnum;
	
	/**
	 * Increments the Go-side reference count for refnum through go.Seq.incGoRef before returning
	 * it, as go.Seq.Proxy requires when the handle is passed out.
	 */
	@Override
	public final int incRefnum() {
		go.Seq.incGoRef(refnum, this);
		return refnum;
	}
}
