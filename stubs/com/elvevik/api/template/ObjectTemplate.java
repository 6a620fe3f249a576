// Stand-in for the platform's table row template.
package com.elvevik.api.template;

public class ObjectTemplate {
}
