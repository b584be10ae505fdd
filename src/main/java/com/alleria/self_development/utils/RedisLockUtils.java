/*
 * Distributed lock on a Redis key whose value identifies the holder. tryLock sets the key only
 * when it is absent and gives it an expiry, and unlock deletes it only while it still holds the
 * same value, so callers must pass the same value to both calls.
 */
package com.alleria.self_development.utils;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Redis 分布式锁
 */
@Component
public class RedisLockUtils {

    /**
     * Get, compare and delete run as one Lua script and are therefore atomic; if the lock has
     * expired and another holder has set a new value, that holder's key is left in place.
     */
    private static final DefaultRedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 键不存在时加锁，并设置过期时间
     */
    public boolean tryLock(String key, String value, long timeout, TimeUnit unit) {
        // Boolean.TRUE.equals turns a null reply into false, so only a confirmed set counts as
        // locked.
        return Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(key, value, timeout, unit));
    }

    /**
     * 仅当锁仍为该值持有时释放；在事务中时，待事务提交或回滚后才释放，后来者才能看到已提交的记录
     */
    public void unlock(String key, String value) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    stringRedisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(key), value);
                }
            });
            return;
        }
        stringRedisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(key), value);
    }
}
