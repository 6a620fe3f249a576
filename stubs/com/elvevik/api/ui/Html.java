// Stand-in for the platform's HTML builders, over jsoup.
package com.elvevik.api.ui;

import java.util.ResourceBundle;

import org.jsoup.nodes.Element;

public class Html {

	public static Element div(String... classes) {
		return element("div", classes);
	}

	public static Element i(String... classes) {
		return element("i", classes);
	}

	public static Element ul(String... classes) {
		return element("ul", classes);
	}

	public static Element li(String... classes) {
		return element("li", classes);
	}

	public static Element span(String text) {
		return new Element("span").text(text);
	}

	public static Element i18n(String bundle, String key) {
		return span(ResourceBundle.getBundle(bundle).getString(key));
	}

	private static Element element(String tag, String... classes) {
		var element = new Element(tag);
		for(var c : classes)
			element.addClass(c);
		return element;
	}
}
