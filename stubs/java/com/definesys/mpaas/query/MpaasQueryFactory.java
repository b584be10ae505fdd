/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.query;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Hands out a new query on a named datasource. The primary name (mpaas.primary) is Spring's own
 * DataSource, which has the transaction manager; the others come from mpaas.datasources (name: url),
 * with the same user and password.
 */
@Data
@ConfigurationProperties("mpaas")
public class MpaasQueryFactory {

    private String primary;

    private Map<String, String> datasources = new HashMap<>();

    @Autowired
    private DataSource dataSource;

    @Autowired
    private Environment environment;

    private final Map<String, JdbcTemplate> templates = new ConcurrentHashMap<>();

    public MpaasQuery buildFromDatasource(String name) {
        return new MpaasQuery(templates.computeIfAbsent(name, this::createTemplate));
    }

    private JdbcTemplate createTemplate(String name) {
        if (name.equals(primary)) {
            return new JdbcTemplate(dataSource);
        }
        String url = datasources.get(name);
        if (url == null) {
            throw new IllegalStateException("no datasource named " + name + " in mpaas.datasources");
        }
        return new JdbcTemplate(DataSourceBuilder.create().url(url)
                .username(environment.getProperty("spring.datasource.username"))
                .password(environment.getProperty("spring.datasource.password")).build());
    }
}
