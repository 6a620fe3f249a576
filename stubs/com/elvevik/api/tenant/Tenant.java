// Stand-in for the platform's tenant.
package com.elvevik.api.tenant;

import com.elvevik.api.entity.AbstractObject;

public class Tenant extends AbstractObject {
}
