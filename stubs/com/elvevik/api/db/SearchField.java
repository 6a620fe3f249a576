// Stand-in for the platform's search criteria: a property that must equal a value.
package com.elvevik.api.db;

public record SearchField(String field, Object value) {

	public static SearchField eq(String field, Object value) {
		return new SearchField(field, value);
	}
}
