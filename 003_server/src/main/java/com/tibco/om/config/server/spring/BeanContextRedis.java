package com.tibco.om.config.server.spring;

import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.config.server.dao.DbConfigServerDao;
import com.tibco.om.config.server.redis.DbConfigServerDaoRedisImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Active only when pluggableCache_storage is Redis. It then supplies the Redis DbConfigServerDao,
 * and PGJpaConfig supplies it when the value is Relational. The imported repository stores in
 * the Redis that Spring Boot connects to.
 */
@Configuration
@Import(ConfiguratorContentRepository.class)
@ConditionalOnProperty(name = "pluggableCache_storage", havingValue = "Redis")
public class BeanContextRedis {

  @Bean
  public DbConfigServerDao dbConfigServerDao() {
    return new DbConfigServerDaoRedisImpl();
  }

}
