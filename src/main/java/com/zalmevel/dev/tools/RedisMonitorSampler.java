package com.zalmevel.dev.tools;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisMonitor;

/**
 * Repeatedly records about three seconds of MONITOR output to a file, hands the file name to the
 * analyzer, then waits 20 seconds.
 */
public class RedisMonitorSampler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(RedisMonitorSampler.class);

    private Supplier<Jedis> connector;

    private Jedis jedis;

    private String redisHostAndPort;

    private final JedisMonitor monitor;

    private long startTime;

    private String currentFileName;

    private List<String> currentCommands;

    public RedisMonitorSampler(Supplier<Jedis> connector, String redisHostAndPort) {
        init(connector, redisHostAndPort);
        monitor = new JedisMonitor() {
            @Override
            public void onCommand(String command) {
                // MONITOR never returns on its own, so throwing from the callback is the way out
                // of jedis.monitor once 3000 ms have passed since beforeMonitor.
                if ((System.currentTimeMillis() - startTime) > 3000) {
                    // Caught in doMonitor, which logs it, closes the connection and carries on
                    // writing the file.
                    throw new StopMonitorException("stop monitor");
                }
                currentCommands.add(command);
            }
        };
    }

    @Override
    public void run() {
        try{
            // afterMonitor restores an interrupt that arrives during the sleep, so the loop ends.
            while (!this.isInterrupted()) {
                doMonitor();
            }
        }finally {
            IoUtil.close(jedis);
        }
    }

    private void doMonitor(){
        beforeMonitor();
        try{
            // A connection leaves MONITOR mode only when it is closed, so each capture gets a new
            // one and closes it; else the server queues output for it during the sleep.
            jedis = connector.get();
            // Closing it after 3000 ms also ends a capture on a server that sends no command.
            CompletableFuture.delayedExecutor(3000, TimeUnit.MILLISECONDS).execute(jedis::close);
            jedis.monitor(monitor);
        }catch (Exception e){
            log.error(e.getMessage());
        }finally {
            IoUtil.close(jedis);
        }
        // Empty captures write no file and queue nothing.
        if(null != currentCommands && currentCommands.size() > 0){
            FileUtil.writeUtf8Lines(currentCommands,currentFileName);
            try{
                // addQueue throws when the queue is full; the file stays on disk but is never
                // analyzed.
                HotKeyCountQueue.addQueue(currentFileName);
            }catch (Exception ex){
                log.error(ex.getMessage());
            }
        }
        afterMonitor();
    }

    private void beforeMonitor() {
        // Second-resolution timestamp, so two captures within one second would share a name.
        this.currentFileName = Constants.filePath.concat(File.separator)
                .concat("monitor").concat(File.separator)
                .concat(redisHostAndPort).concat("-")
                .concat(Constants.yyyyMMddHHmmss.format(LocalDateTime.now())).concat(".log");
        // Fresh list and start time per cycle; startTime must be reset before monitor starts or
        // the callback stops at once.
        this.currentCommands = new ArrayList<>();
        this.startTime = System.currentTimeMillis();
    }

    private void afterMonitor() {
        try {
            Thread.sleep(20000);
        } catch (InterruptedException e) {
            this.interrupt();
        }
    }

    private void init(Supplier<Jedis> connector, String redisHostAndPort) {
        this.connector = connector;
        this.redisHostAndPort = redisHostAndPort;
    }

}
