/*
 * Keeps one open serial port per caller-chosen key in a ConcurrentHashMap. Each entry bundles the
 * port, its streams, a SerialDataHandler and the Future of that handler running on a shared cached
 * thread pool. openDevice starts the reader and registers the bundle. Reads, writes and status
 * calls look the key up without locking and delegate to the handler or the output stream. Reads
 * drain the handler's cache, so two callers reading the same key split the data between them.
 * closeDevice and shutdown stop the reader and close the streams and the port.
 */
package com.plugin.SerialPortPlugin;

import android.util.Log;

import com.example.x6.serial.SerialPort;
import com.example.x6.serial.SerialPortFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 串口管理器 - 负责管理多个串口设备
 * 提供设备的打开、关闭、数据读写等功能
 */
public class SerialPortManager {
    private static final String TAG = "SerialPortManager";
    
    // 存储各种类型的串口设备
    private final ConcurrentHashMap<String, SerialPortDevice> devices = new ConcurrentHashMap<>();
    
    // 用于数据读取的线程池
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    
    /**
     * 内部类：串口设备实例
     */
    private static class SerialPortDevice {
        private final SerialPort serialPort;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private final SerialDataHandler dataHandler;
        private final Future<?> readerTask;
        
        public SerialPortDevice(SerialPort serialPort, InputStream inputStream, 
                               OutputStream outputStream, SerialDataHandler dataHandler, 
                               Future<?> readerTask) {
            this.serialPort = serialPort;
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.dataHandler = dataHandler;
            this.readerTask = readerTask;
        }
        
        public OutputStream getOutputStream() {
            return outputStream;
        }
        
        public SerialDataHandler getDataHandler() {
            return dataHandler;
        }
        
        /**
         * The reader is interrupted and stopped before the streams close, so its loop exits
         * instead of logging read errors on the closed stream.
         */
        public void close() throws Exception {
            if (readerTask != null && !readerTask.isCancelled()) {
                // cancel(true) interrupts the handler thread, which ends a pending Thread.sleep in
                // run() at once.
                readerTask.cancel(true);
            }
            
            if (dataHandler != null) {
                dataHandler.stop();
            }
            
            if (outputStream != null) {
                outputStream.close();
            }
            
            if (inputStream != null) {
                inputStream.close();
            }
            
            if (serialPort != null) {
                serialPort.close();
            }
        }
    }
    
    /**
     * 开启串口设备
     * 
     * @param deviceType 设备类型标识符
     * @param port 串口路径
     * @param baudrate 波特率
     * @param flags 标志位
     * @return 是否成功开启
     */
    public synchronized boolean openDevice(String deviceType, String port, int baudrate, int flags) {
        // 检查设备类型是否已经存在
        if (devices.containsKey(deviceType)) {
            Log.w(TAG, "Device already opened: " + deviceType);
            return false;
        }
        
        // Because the method is synchronized, the earlier containsKey check and the later put
        // cannot interleave with another open or close of the same key.
        try {
            // 创建串口连接
            File device = new File(port);
            // Any IOException from here until the put returns false and leaves the map unchanged;
            // the reader task is submitted only after both streams exist.
            SerialPort serialPort = new SerialPort(device, baudrate, flags);
            
            // 获取输入输出流
            InputStream inputStream = serialPort.getInputStream();
            // The handler gets this same input stream, which the bundle's close() later closes.
            // The reader starts before the bundle is put in the map, and any data arriving
            // meanwhile is simply cached.
            OutputStream outputStream = serialPort.getOutputStream();
            
            // 创建数据处理器
            SerialDataHandler dataHandler = new SerialDataHandler(deviceType, inputStream);
            
            // 启动数据读取任务
            Future<?> readerTask = executorService.submit(dataHandler);
            
            // 创建设备对象
            SerialPortDevice deviceObj = new SerialPortDevice(serialPort, inputStream, outputStream, dataHandler, readerTask);
            
            // 存储设备
            devices.put(deviceType, deviceObj);
            
            Log.i(TAG, "Device opened successfully: " + deviceType);
            return true;
            
        } catch (IOException e) {
            Log.e(TAG, "Failed to open device: " + deviceType, e);
            return false;
        }
    }
    
    /**
     * 关闭串口设备
     * 
     * @param deviceType 设备类型标识符
     * @return 是否成功关闭
     */
    public synchronized boolean closeDevice(String deviceType) {
        // Removed before closing, so the key is free for a new openDevice even when close throws
        // and false is returned.
        SerialPortDevice device = devices.remove(deviceType);
        if (device == null) {
            Log.w(TAG, "Device not found: " + deviceType);
            return false;
        }
        
        try {
            device.close();
            Log.i(TAG, "Device closed successfully: " + deviceType);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error closing device: " + deviceType, e);
            return false;
        }
    }
    
    /**
     * 向串口设备写入数据
     * 
     * @param deviceType 设备类型标识符
     * @param data 要写入的数据
     * @return 是否成功写入
     */
    public boolean writeData(String deviceType, byte[] data) {
        SerialPortDevice device = devices.get(deviceType);
        if (device == null) {
            Log.e(TAG, "Device not found: " + deviceType);
            return false;
        }
        
        try {
            // Writes the whole array and then flushes it; an unknown key or an IOException gives
            // false.
            device.getOutputStream().write(data);
            device.getOutputStream().flush();
            Log.d(TAG, "Data written to device: " + deviceType);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write data to device: " + deviceType, e);
            return false;
        }
    }
    
    /**
     * 从串口设备读取数据
     * 
     * @param deviceType 设备类型标识符
     * @return 读取到的数据字符串，如果没有数据或设备不存在则返回null
     */
    public String readData(String deviceType) {
        SerialPortDevice device = devices.get(deviceType);
        
        if (device == null) {
            Log.e(TAG, "Device not found: " + deviceType);
            return null;
        }
        
        // 从数据处理器的缓存中获取数据
        SerialDataHandler dataHandler = device.getDataHandler();
        // Drains the cache. Returns null both when the key is unknown and when nothing is waiting.
        return dataHandler.getDataAsString();
    }
    
    /**
     * 从串口设备读取缓存的数据字节数组
     * 
     * @param deviceType 设备类型标识符
     * @return 读取到的数据字节数组，如果没有数据或设备不存在则返回null
     */
    public byte[] readDataBuffer(String deviceType) {
        SerialPortDevice device = devices.get(deviceType);
        
        if (device == null) {
            Log.e(TAG, "Device not found: " + deviceType);
            return null;
        }
        
        // 从数据处理器的缓存中获取数据
        SerialDataHandler dataHandler = device.getDataHandler();
        // Raw bytes, regardless of hex mode; this also drains the cache and restarts its timeout.
        byte[] result = dataHandler.getDataAsBytes();
        
        return result;
    }
    
    /**
     * 设置设备的十六进制模式
     * 
     * @param deviceType 设备类型标识符
     * @param hexMode 是否十六进制
     * @return 设备是否存在
     */
    public boolean setHexMode(String deviceType, boolean hexMode) {
        SerialPortDevice device = devices.get(deviceType);
        if (device == null) {
            return false;
        }
        // Affects only later string conversions, so bytes that are already cached are rendered the
        // new way when drained.
        device.getDataHandler().setHexMode(hexMode);
        return true;
    }
    
    /**
     * 等待设备数据（十六进制模式下为十六进制字符串，否则为UTF-8字符串）
     * 
     * @param deviceType 设备类型标识符
     * @param timeoutMs 等待时间
     * @return 收到的数据，没有数据或设备不存在则返回null
     */
    public String waitForData(String deviceType, long timeoutMs) {
        SerialPortDevice device = devices.get(deviceType);
        if (device == null) {
            return null;
        }
        
        SerialDataHandler dataHandler = device.getDataHandler();
        try {
            // Blocks the calling thread for the full timeoutMs even if data arrives sooner, then
            // drains once. Any failure, including an interruption, is logged and gives null.
            byte[] data = dataHandler.waitForData(timeoutMs);
            if (data == null) {
                return null;
            }
            // Same conversion as getDataAsString, using the handler's hex flag as read after the
            // drain.
            return dataHandler.isHexMode() ? FormatUtil.bytes2HexString(data) : new String(data, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Error waiting for data from device: " + deviceType, e);
            return null;
        }
    }
    
    /**
     * 检查设备是否已打开
     * 
     * @param deviceType 设备类型标识符
     * @return 设备是否已打开
     */
    public boolean isDeviceOpen(String deviceType) {
        // True only for keys opened here and not yet closed; it does not check that the reader is
        // still running.
        return devices.containsKey(deviceType);
    }
    
    /**
     * 获取所有已打开的设备类型
     * 
     * @return 设备类型列表
     */
    public String[] getOpenDeviceTypes() {
        // A snapshot of the keys at call time, in no defined order.
        return devices.keySet().toArray(new String[0]);
    }
    
    /**
     * 获取已打开设备数量
     * 
     * @return 设备数量
     */
    public int getOpenDeviceCount() {
        return devices.size();
    }
    
    /**
     * 获取设备详细信息（包括缓存状态）
     * 
     * @param deviceType 设备类型标识符
     * @return 设备信息字符串
     */
    public String getDeviceInfo(String deviceType) {
        SerialPortDevice device = devices.get(deviceType);
        if (device == null) {
            return null;
        }
        
        SerialDataHandler dataHandler = device.getDataHandler();
        // Example: Device[scanner]: running=true, hexMode=false, cacheSize=12,
        // timeSinceLastListen=340ms.
        return String.format("Device[%s]: running=%s, hexMode=%s, %s", 
            deviceType,
            dataHandler.isRunning(),
            dataHandler.isHexMode(),
            dataHandler.getCacheStatus()
        );
    }
    
    /**
     * 获取所有可用的串口设备
     * 
     * @return 串口设备路径列表
     */
    public String[] getAllDevices() {
        try {
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            // Any failure in the finder yields an empty array instead of an exception.
            return serialPortFinder.getAllDevicesPath();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get device list", e);
            return new String[0];
        }
    }
    
    /**
     * 检查串口设备是否可用
     * 
     * @param port 串口路径
     * @return 设备是否可用
     */
    public boolean checkPort(String port) {
        try {
            File device = new File(port);
            // Checks only existence and this process's file permissions. The port is not opened,
            // so a busy or unconfigured port can still pass.
            return device.exists() && device.canRead() && device.canWrite();
        } catch (Exception e) {
            Log.e(TAG, "Error checking port: " + port, e);
            return false;
        }
    }
    
    /**
     * 获取设备缓存中等待中的数据字节数
     * 
     * @param deviceType 设备类型标识符
     * @return 缓存大小，如果设备不存在则返回-1
     */
    public int getPendingDataCount(String deviceType) {
        SerialPortDevice device = devices.get(deviceType);
        if (device == null) {
            // -1 marks an unknown key, so callers can tell it apart from an open device with an
            // empty cache, which gives 0.
            return -1;
        }
        
        SerialDataHandler dataHandler = device.getDataHandler();
        return dataHandler.getPendingDataCount();
    }
    
    /**
     * 清空设备数据缓冲区
     * 
     * @param deviceType 设备类型标识符
     * @return 是否成功清空
     */
    public boolean clearDataBuffer(String deviceType) {
        SerialPortDevice device = devices.get(deviceType);
        if (device == null) {
            return false;
        }
        
        device.getDataHandler().clearDataBuffer();
        return true;
    }
    
    /**
     * 检查数据是否被缓存（缓存中有数据等待）
     * 
     * @param deviceType 设备类型标识符
     * @return 是否有数据在缓存中等待
     */
    public boolean isDataCached(String deviceType) {
        SerialPortDevice device = devices.get(deviceType);
        if (device == null) {
            return false;
        }
        
        SerialDataHandler dataHandler = device.getDataHandler();
        // Reads the size without draining, so the cache and its timeout stay unchanged.
        return dataHandler.getCacheSize() > 0;
    }
    
    /**
     * 关闭所有串口设备
     */
    public synchronized void shutdown() {
        // 关闭所有设备
        for (SerialPortDevice device : devices.values()) {
            // A failure closing one device is logged, and the remaining devices still close.
            try {
                device.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing device during shutdown", e);
            }
        }
        // The map is emptied even for devices whose close failed.
        devices.clear();
        
        // 关闭线程池
        if (executorService != null && !executorService.isShutdown()) {
            // After this the pool accepts no new tasks, so a later openDevice fails at submit.
            // Handler threads that are still running end when their loops stop.
            executorService.shutdown();
        }
    }
}
