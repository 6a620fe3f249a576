// Stand-in for the platform's VPN platform service, local or an agent's.
package com.elvevik.nodal.core.lib;

public interface PlatformService<T> {
}
