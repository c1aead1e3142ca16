/*
 * Registers a thread-pool executor bean named myTaskExecutor, with async execution enabled.
 */
package tools.mv.backend.task;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class AsyncConfig {
    // Execute tasks Maximum
    private Integer globalMax = 200;

    @Bean("myTaskExecutor")
    public ThreadPoolTaskExecutor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // 设置核心线程数
        executor.setCorePoolSize(Math.min(20, globalMax));
        // 设置最大线程数
        executor.setMaxPoolSize(globalMax);
        // 设置队列大小
        executor.setQueueCapacity(globalMax);
        // 设置线程存活时间
        executor.setKeepAliveSeconds(60);
        // 设置线程名前缀
        executor.setThreadNamePrefix("TaskExecutor-");
        executor.initialize();
        return executor;
    }
}
