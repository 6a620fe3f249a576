// Stand-in for the devices plug-in's SSH device.
package com.elvevik.plugins.devices;

import com.elvevik.api.entity.AbstractObject;

public class SSHDevice extends AbstractObject {
}
