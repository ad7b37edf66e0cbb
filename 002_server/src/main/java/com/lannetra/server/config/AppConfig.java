package com.lannetra.server.config;

import com.lannetra.server.aop.UserStateInterceptor;
import com.lannetra.server.ws.WsHandshakeInterceptor;
import com.lannetra.server.ws.WsK8sPodLogHandler;
import com.lannetra.server.ws.WsNotebookMetricsHandler;

import java.beans.ConstructorProperties;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.validation.Validator;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableJpaAuditing
@EnableScheduling
@EnableWebSocket
@EnableAsync
public class AppConfig extends WebMvcConfigurerAdapter implements WebSocketConfigurer {

	final MessageSource messageSource;
	final WsNotebookMetricsHandler wsNotebookMetricsHandler;
	final WsK8sPodLogHandler wsK8sPodLogHandler;
	final WsHandshakeInterceptor wsHandshakeInterceptor;
	final UserStateInterceptor userStateInterceptor;

	@Override
	public Validator getValidator() {
		// A fresh validator is built on each call; pointing it at messageSource lets constraint
		// messages resolve through the application's localized message keys.
		LocalValidatorFactoryBean validator = new LocalValidatorFactoryBean();
		validator.setValidationMessageSource(messageSource);
		return validator;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(this.userStateInterceptor).addPathPatterns("/api/**", "/user/**");
	}

	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		// The second addHandler is called on the registration returned by the first, so both paths
		// share one registration, and the handshake interceptor and allowed origins apply to each.
		registry.addHandler(wsK8sPodLogHandler, "/ws/pod/log")
				.addHandler(wsNotebookMetricsHandler, "/ws/notebook/metrics")
				.addInterceptors(wsHandshakeInterceptor).setAllowedOrigins("*");
	}

	@Bean
	public FilterRegistrationBean corsFilter() {
		//允许跨域访问
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		CorsConfiguration config = new CorsConfiguration();
		// An origin pattern is used because a literal "*" origin cannot be combined with
		// allowCredentials(true); the pattern echoes the caller's origin back instead.
		config.addAllowedOriginPattern("*");
		config.addAllowedHeader("*");
		config.addAllowedMethod("*");
		config.setAllowCredentials(true);
		// Browsers may cache a preflight result for 3600 seconds.
		config.setMaxAge(3600L);
		source.registerCorsConfiguration("/**", config);
		FilterRegistrationBean bean = new FilterRegistrationBean(new CorsFilter(source));
		bean.setOrder(Ordered.HIGHEST_PRECEDENCE);
		return bean;
	}

	@ConstructorProperties({"messageSource", "wsNotebookMetricsHandler", "wsK8sPodLogHandler", "wsHandshakeInterceptor",
			"userStateInterceptor"})
	public AppConfig(MessageSource messageSource, WsNotebookMetricsHandler wsNotebookMetricsHandler,
			WsK8sPodLogHandler wsK8sPodLogHandler, WsHandshakeInterceptor wsHandshakeInterceptor,
			UserStateInterceptor userStateInterceptor) {
		this.messageSource = messageSource;
		this.wsNotebookMetricsHandler = wsNotebookMetricsHandler;
		this.wsK8sPodLogHandler = wsK8sPodLogHandler;
		this.wsHandshakeInterceptor = wsHandshakeInterceptor;
		this.userStateInterceptor = userStateInterceptor;
	}
}
