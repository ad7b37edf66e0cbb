package com.lannetra.server.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 接口限流
 *
 */
public class RateLimiter {

    //存储每个 key 的请求计数
    private static final ConcurrentHashMap<String, RequestCount> requestCounts = new ConcurrentHashMap<>();
    //时间窗口内最多请求次数
    private static final int MAX_REQUESTS = 10;
    //时间窗口，60秒
    private static final long TIME_WINDOW = 60000;

    /**
     * Allows at most 10 calls per key; the counter resets only after more than 60 seconds pass
     * with no call, since each call, allowed or not, moves the last-request time forward.
     */
    public static boolean allowRequest(String key) {
        long currentTime = System.currentTimeMillis();
        // 如果没有该 key 的计数，初始化
        requestCounts.putIfAbsent(key, new RequestCount(0, currentTime));
        // putIfAbsent makes every thread share one counter per key; the updates below are made
        // while holding that counter's lock.
        RequestCount requestCount = requestCounts.get(key);
        synchronized (requestCount) {
        // 距上次请求超过时间窗口则重置计数
        if (currentTime - requestCount.getLastRequestTime() > TIME_WINDOW) {
            requestCount.setCount(0);
        }
        // 更新最后一次请求时间
        requestCount.setLastRequestTime(currentTime);
        // 增加请求计数
        requestCount.setCount(requestCount.getCount() + 1);
        // 如果请求次数超过了限制，返回 false
        return requestCount.getCount() <= MAX_REQUESTS;
        }
    }

    // 保存每个 key 的请求信息
    static class RequestCount {
        private int count;
        private long lastRequestTime;

        public RequestCount(int count, long lastRequestTime) {
            this.count = count;
            this.lastRequestTime = lastRequestTime;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public long getLastRequestTime() {
            return lastRequestTime;
        }

        public void setLastRequestTime(long lastRequestTime) {
            this.lastRequestTime = lastRequestTime;
        }
    }
}
