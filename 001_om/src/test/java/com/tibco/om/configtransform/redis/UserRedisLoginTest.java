/*
 * Checks the edit-lock lifecycle of UserRedisLogin in a minimal Spring context: acquire, read
 * back, confirm an expiry, delete. The Redis template is registered from a supplier so the
 * container can inject it into the repository and the login bean. The tenant id is set on the
 * login before acquiring, and the lock read back carries it.
 */
package com.tibco.om.configtransform.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fos.configurator.model.EditLock;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

class UserRedisLoginTest {

    @Test
    void acquiresReadsAndDeletesTheEditLock() {
        StringRedisTemplate redis = RedisConfigWriterTest.redisTemplate();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(StringRedisTemplate.class, () -> redis);
            context.registerBean(ConfiguratorContentRepository.class);
            context.registerBean(UserRedisLogin.class);
            context.refresh();
            UserRedisLogin login = context.getBean(UserRedisLogin.class);
            login.setTenantID("t1");

            login.acquireEditLockStatus("alice", "session-1");
            EditLock lock = login.fetchEditLockStatus();
            assertEquals("alice", lock.getLockowner());
            assertEquals("session-1", lock.getSessionid());
            assertEquals("t1", lock.getTenantid());
            // getExpire answers the seconds left, and a negative number when the key has no expiry
            // or does not exist. A positive value therefore shows the lock was given a time to
            // live.
            assertTrue(redis.getExpire(UserRedisLogin.EDIT_LOCK) > 0);

            // deleteEditLockEntry is expected to answer true when it removed the lock. Afterwards
            // fetchEditLockStatus gives null rather than an empty lock.
            assertTrue(login.deleteEditLockEntry());
            assertNull(login.fetchEditLockStatus());
        }
    }
}
