// Stand-in for the platform's user.
package com.elvevik.api.user;

import com.elvevik.api.entity.AbstractObject;

public class User extends AbstractObject {
}
