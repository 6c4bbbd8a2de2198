/*
 * Runs as a background reader for one serial input stream: run() polls available(), copies each
 * chunk into a shared byte cache, and consumers drain that cache through getDataAsBytes or its
 * wrappers. A read-write lock guards the cache, with every drain or reset under the write lock and
 * size checks under the read lock. lastListenTime records the last drain or manual clear, and the
 * reader discards data still waiting 30 seconds after it. The loop ends when stop() clears the
 * running flag, the thread is interrupted, or the stream throws.
 */
package com.plugin.SerialPortPlugin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 串口设备数据处理器
 * 负责接收串口数据并缓存到ByteArrayOutputStream中
 * 提供线程安全的数据缓存和自超时清理机制
 */
public class SerialDataHandler implements Runnable {
    private static final String TAG = "SerialDataHandler";
    private static final int BUFFER_SIZE = 1024;
    private static final int READ_TIMEOUT_MS = 10;
    /**
     * Measured from lastListenTime, not from when the data arrived, so cached data keeps being
     * discarded for as long as no consumer drains.
     */
    private static final long CACHE_TIMEOUT_MS = 30000; // 30秒自超时清理
    /**
     * Limit on buffered bytes; an overflow clears the whole cache rather than trimming it.
     */
    private static final int MAX_CACHE_SIZE = 1024; // 最大缓存1024字节
    
    private final String deviceType;
    private final InputStream inputStream;
    private final AtomicBoolean running;
    /**
     * Written by consumer threads and read by the reader thread's timeout check outside the lock,
     * hence volatile.
     */
    private volatile long lastListenTime;
    /**
     * Only changes how a drain is rendered as text; the cache always holds raw bytes.
     */
    private boolean hexMode = false;
    
    // 线程安全的数据缓存
    private final ByteArrayOutputStream dataCache;
    private final ReadWriteLock dataLock;
    
    public SerialDataHandler(String deviceType, InputStream inputStream) {
        this.deviceType = deviceType;
        this.inputStream = inputStream;
        this.running = new AtomicBoolean(true);
        this.dataLock = new ReentrantReadWriteLock();
        this.dataCache = new ByteArrayOutputStream();
        this.lastListenTime = System.currentTimeMillis();
    }
    
    @Override
    public void run() {
        Log.i(TAG, "Starting data handler for device: " + deviceType);
        
        byte[] buffer = new byte[BUFFER_SIZE];
        
        // Reading only when available() reports data keeps the thread from blocking in read while
        // idle, so the running flag and interrupts are seen within about READ_TIMEOUT_MS.
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // 检查是否有数据可读
                int available = inputStream.available();
                if (available > 0) {
                    // Capped at BUFFER_SIZE, which equals MAX_CACHE_SIZE, so one chunk always fits
                    // in an emptied cache.
                    int readSize = Math.min(available, BUFFER_SIZE);
                    int bytesRead = inputStream.read(buffer, 0, readSize);
                    
                    if (bytesRead > 0) {
                        // 将新数据添加到缓存中
                        byte[] receivedData = new byte[bytesRead];
                        // A fresh copy is passed on because buffer is reused by the next read.
                        System.arraycopy(buffer, 0, receivedData, 0, bytesRead);
                        appendToCache(receivedData);
                        
                        Log.d(TAG, "Received " + bytesRead + " bytes from device: " + deviceType + 
                              ", cache size: " + getCacheSize());
                    }
                } else {
                    // 没有数据，休眠后检查缓存超时
                    Thread.sleep(READ_TIMEOUT_MS);
                    // The timeout is checked only on idle iterations, so a device that sends
                    // without pause is bounded by the size limit instead.
                    checkCacheTimeout();
                }
                
            } catch (InterruptedException e) {
                Log.i(TAG, "Data handler interrupted for device: " + deviceType);
                // Thread.sleep clears the interrupt flag when it throws; restoring it lets the
                // executor thread still see the interrupt.
                Thread.currentThread().interrupt();
                break;
            } catch (IOException e) {
                // Reads fail once the stream is closed after stop(), as SerialPortManager's close
                // does, and that case ends the loop without an error log.
                if (running.get()) {
                    Log.e(TAG, "IO error reading from device: " + deviceType, e);
                }
                break;
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error in data handler for device: " + deviceType, e);
                break;
            }
        }
        
        Log.i(TAG, "Data handler stopped for device: " + deviceType);
    }
    
    /**
     * 向缓存中追加数据（线程安全）
     */
    private void appendToCache(byte[] data) {
        // Example: with 1000 bytes cached, a 30-byte chunk would make 1030, so the 1000 bytes are
        // dropped and the cache then holds only the 30.
        dataLock.writeLock().lock();
        try {
            // 检查缓存大小限制
            if (dataCache.size() + data.length > MAX_CACHE_SIZE) {
                Log.w(TAG, "Cache size would exceed " + MAX_CACHE_SIZE + " bytes, clearing cache for device: " + deviceType);
                dataCache.reset();
            }
            
            dataCache.write(data);
            Log.d(TAG, "Data appended to cache for device: " + deviceType + 
                  ", new cache size: " + dataCache.size() + " bytes");
        } catch (IOException e) {
            Log.e(TAG, "Error appending data to cache", e);
        } finally {
            dataLock.writeLock().unlock();
        }
    }
    
    /**
     * 检查缓存超时并自动清理
     */
    private void checkCacheTimeout() {
        long currentTime = System.currentTimeMillis();
        long timeSinceLastListen = currentTime - lastListenTime;
        
        // getCacheSize takes and releases the read lock before the write lock is taken, since a
        // ReentrantReadWriteLock cannot upgrade a held read lock.
        if (timeSinceLastListen > CACHE_TIMEOUT_MS && getCacheSize() > 0) {
            dataLock.writeLock().lock();
            try {
                int cacheSize = dataCache.size();
                dataCache.reset();
                Log.w(TAG, "Cache timeout (" + CACHE_TIMEOUT_MS + "ms), clearing " + 
                      cacheSize + " bytes for device: " + deviceType);
            } finally {
                dataLock.writeLock().unlock();
            }
        }
    }
    
    /**
     * 获取当前缓存大小
     */
    public int getCacheSize() {
        dataLock.readLock().lock();
        try {
            return dataCache.size();
        } finally {
            dataLock.readLock().unlock();
        }
    }
    
    /**
     * 获取当前缓存数据（不清空缓存）
     */
    public byte[] peekCacheData() {
        dataLock.readLock().lock();
        try {
            if (dataCache.size() == 0) {
                // Returns null rather than an empty array when nothing is cached, matching
                // getDataAsBytes. The cache and lastListenTime stay unchanged.
                return null;
            }
            return dataCache.toByteArray();
        } finally {
            dataLock.readLock().unlock();
        }
    }
    
    /**
     * 获取缓存中的数据（十六进制模式下为十六进制字符串，否则为UTF-8字符串）
     */
    public String getDataAsString() {
        // Drains the cache first. Hex mode yields two lowercase digits per byte; otherwise the
        // bytes are decoded as UTF-8.
        byte[] data = getDataAsBytes();
        if (data == null) {
            return null;
        }
        
        try {
            if (hexMode) {
                return FormatUtil.bytes2HexString(data);
            } else {
                return new String(data, "UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error converting cached data to string", e);
            return null;
        }
    }
    
    /**
     * 获取缓存中的数据（字节数组）
     * 同时更新最后监听时间
     */
    public byte[] getDataAsBytes() {
        // The write lock is needed because this both copies and resets the cache, so no append can
        // land between the two. lastListenTime is updated even when the cache is empty, so any
        // poll restarts the 30-second timeout.
        dataLock.writeLock().lock();
        try {
            // 更新最后监听时间
            lastListenTime = System.currentTimeMillis();
            
            if (dataCache.size() == 0) {
                return null;
            }
            
            // 获取缓存数据并清空缓存
            byte[] result = dataCache.toByteArray();
            dataCache.reset();
            
            Log.d(TAG, "Retrieved " + result.length + " bytes from cache for device: " + deviceType + ", cache cleared");
            return result;
            
        } finally {
            dataLock.writeLock().unlock();
        }
    }
    
    /**
     * 清空数据缓冲区
     */
    public void clearDataBuffer() {
        dataLock.writeLock().lock();
        try {
            int cleared = dataCache.size();
            dataCache.reset();
            // Also restarts the timeout window, as a drain does.
            lastListenTime = System.currentTimeMillis();
            Log.i(TAG, "Manually cleared " + cleared + " bytes from cache for device: " + deviceType);
        } finally {
            dataLock.writeLock().unlock();
        }
    }
    
    /**
     * 设置十六进制模式
     */
    public void setHexMode(boolean hexMode) {
        this.hexMode = hexMode;
    }
    
    /**
     * 获取十六进制模式状态
     */
    public boolean isHexMode() {
        return hexMode;
    }
    
    /**
     * 停止数据处理
     */
    public void stop() {
        // Only clears the flag. The loop sees it at its next check, so a thread that is sleeping
        // or reading finishes that step first.
        running.set(false);
        Log.i(TAG, "Stopping data handler for device: " + deviceType);
    }
    
    /**
     * 检查是否正在运行
     */
    public boolean isRunning() {
        return running.get();
    }
    
    /**
     * 获取缓存状态信息
     */
    public String getCacheStatus() {
        dataLock.readLock().lock();
        try {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastListen = currentTime - lastListenTime;
            
            // Example result: cacheSize=12, timeSinceLastListen=340ms.
            return String.format("cacheSize=%d, timeSinceLastListen=%dms", 
                dataCache.size(), timeSinceLastListen);
                
        } finally {
            dataLock.readLock().unlock();
        }
    }
    
    // 向后兼容的方法名
    
    /**
     * 轮询数据（向后兼容方法）
     */
    public byte[] pollDataQueue() {
        return getDataAsBytes();
    }
    
    /**
     * 等待数据（向后兼容方法）
     */
    public byte[] waitForData(long timeoutMs) throws InterruptedException {
        // Sleeps the full timeout even if data arrives earlier, then drains whatever is cached. An
        // interrupt during the sleep propagates and leaves the cache untouched.
        Thread.sleep(timeoutMs);
        return getDataAsBytes();
    }
    
    /**
     * 获取数据队列大小（向后兼容方法）
     */
    public int getQueueSize() {
        return getCacheSize();
    }
    
    /**
     * 获取待处理数据数量（向后兼容方法）
     */
    public int getPendingDataCount() {
        return getCacheSize();
    }
}
