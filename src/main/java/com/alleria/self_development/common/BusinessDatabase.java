/*
 * Supplies three MpaasQuery beans, each built by the injected MpaasQueryFactory from a fixed
 * datasource name. Only the system bean varies: it takes its datasource name from the configured
 * tenant id.
 */
package com.alleria.self_development.common;

import com.definesys.mpaas.query.MpaasQuery;
import com.definesys.mpaas.query.MpaasQueryFactory;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class BusinessDatabase {

    @Resource
    private MpaasQueryFactory queryFactory;

    /**
     * The placeholder has no default, so the property must be set for this component to be
     * created.
     */
    @Value("${apaas.single.tenantId}")
    private String tenantId;

    /**
     * 业务数据库
     */
    @Bean
    public MpaasQuery getBusinessDatabase() {
        return queryFactory.buildFromDatasource("qygs");
    }

    /**
     * 系统库
     */
    @Bean
    public MpaasQuery getSystemDatabase() {
        // The datasource name is the prefix plus the tenant id; for example, tenant 1001 gives
        // xdap_app_1001.
        return queryFactory.buildFromDatasource("xdap_app_" + tenantId);
    }


    /**
     * test 数据库
     */
    @Bean
    public MpaasQuery  getTCDatabase() {
        return queryFactory.buildFromDatasource("yc_lrs_test_relsult");
    }


}
