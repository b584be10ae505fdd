/*
 * Registers the injected authorization interceptor with Spring MVC so that it runs only for
 * requests whose paths fall under /custom.
 */
package com.alleria.self_development.config;

import com.alleria.self_development.intercept.AuthorizationInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class AuthorizationWebConfig implements WebMvcConfigurer
{
    @Autowired
    private AuthorizationInterceptor authorizationInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The ** wildcard matches nested segments at any depth, so /custom/a/b is covered; paths
        // outside /custom are not covered by this registration.
        registry.addInterceptor(authorizationInterceptor).addPathPatterns("/custom/**");
    }

}
