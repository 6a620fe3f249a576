/*
 * Registers, as a Spring service, a PlatformServiceSupplemental that adds no members.
 */
package com.elvevik.plugins.nodal.vpnserver;

import org.springframework.stereotype.Service;

@Service
public class LocalPlatformServiceSupplemental implements PlatformServiceSupplemental {
}
