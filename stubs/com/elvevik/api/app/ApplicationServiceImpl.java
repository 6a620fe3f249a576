// Stand-in for the platform's application service: hands out the beans of the Spring context.
package com.elvevik.api.app;

import org.springframework.stereotype.Service;

@Service
public class ApplicationServiceImpl {

	public <T> T getBean(Class<T> type) {
		return App.bean(type);
	}
}
