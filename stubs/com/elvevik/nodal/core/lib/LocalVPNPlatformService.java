// Stand-in for the local VPN platform, a device-level host that is not rebuilt here.
package com.elvevik.nodal.core.lib;

import org.springframework.stereotype.Service;

@Service
public class LocalVPNPlatformService implements PlatformService<Object> {
}
