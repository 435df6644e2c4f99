/*
 * Runs a connection's traffic on pooled threads. A read loop copies each chunk read from the
 * connection into receiveQueue. A process loop drains that queue into the subclass's processData,
 * one chunk at a time. A write loop takes packets from writeQueue, stamps a rising sequence number
 * and sends them; for packets that need an ack it waits on writeLock and resends until ackReceived
 * turns true. Finished packets go to packetPool, which obtainPacket reuses before calling
 * createPacket, and an optional heartbeat loop feeds writeQueue at a fixed interval. release stops
 * every loop by flag and clears the shared state.
 */
package rtsp2;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ParseResult;
import girl.BulkIo;
import util.ByteUtil;
import util.ExecutorManager;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 读写封装的基类：
 * 读线程把连接上读到的数据放入接收队列，解析线程取出后交给子类处理；
 * 写线程按序号发送包，需要应答的包在超时后重发，最多重发5次；
 * 心跳线程按间隔构建心跳包并放入发送队列。
 */
public abstract class BaseWrapper {
    /**
     * Set to null by release while loops may still be running, so sendData and ReadTask check it
     * on every use.
     */
    private BulkIo connection;
    private WriteTask writeTask;
    private ReadTask readTask;
    private ProcessTask processTask;
    private HeartTask heartTask;
    private Executor executor;

    /**
     * Touched only by the write thread; it is pre-incremented, so the first packet sent gets 1.
     * release resets it to 0.
     */
    private int sequence = 0;
    protected BaseParser parser;

    /**
     * 待发送的包队列
     */
    private BlockingQueue<ParseResult> writeQueue = new LinkedBlockingDeque<>();
    /**
     * 发送完成的包回收到这里，供下次复用
     */
    private BlockingQueue<ParseResult> packetPool = new LinkedBlockingDeque<>();

    /**
     * 读线程收到的数据，等待解析线程处理
     */
    protected BlockingQueue<byte[]> receiveQueue = new LinkedBlockingQueue<>(500 * 1024);

    /**
     * The write thread's ack wait ends early only if ackReceived is set and this object is
     * notified; otherwise each wait runs the full getAckTimeout.
     */
    protected final Object writeLock = new Object();
    /**
     * 是否已收到应答，写线程在writeLock上等待它
     */
    protected volatile boolean ackReceived = false;

    /**
     * 连接不为空时启动读、解析和写线程
     */
    public BaseWrapper(BaseParser parser, BulkIo connection) {
        this.connection = connection;
        this.parser = parser;
        // Obtained even when the connection is null, so startHeartbeat can still submit its loop.
        executor = ExecutorManager.getInstance().getCachedPool();
        // With a null connection none of the three loops is started, so queued packets stay in
        // writeQueue.
        if (connection != null) {
            // 读取线程
            readTask = new ReadTask();
            executor.execute(readTask);

            // 执行解析线程
            processTask = new ProcessTask();
            executor.execute(processTask);

            // 写线程，从writeQueue里面取包发送出去
            writeTask = new WriteTask();
            executor.execute(writeTask);
        }
    }

    /**
     * An IOException is printed and swallowed, so the write loop carries on as if the bytes went
     * out; for packets that need an ack, the retry loop then resends them.
     */
    private void sendData(byte[] data) {
        Logcat.d("BaseWrapper", "sendData: " + ByteUtil.toHexString(data));
        if (connection != null) {
            try {
                connection.writeBulk(data, 5);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logcat.d("BaseWrapper", "mOutputStream = null");
        }
    }

    /**
     * interval is in milliseconds and goes to Thread.sleep; the first heartbeat is queued at once
     * and the sleep follows it.
     */
    protected void startHeartbeat(long interval) {
        Logcat.d("BaseWrapper", "startHeartThread: " + interval);
        // A running heartbeat is cancelled and a new HeartTask with the new interval is submitted,
        // so only one loop runs.
        if (heartTask != null) {
            heartTask.cancel();
        }
        heartTask = new HeartTask();
        heartTask.setInterval(interval);
        executor.execute(heartTask);
    }

    /**
     * Only sets the flag; the loop exits at its next check, which can be up to one interval later.
     */
    protected void cancelHeartbeat() {
        if (heartTask != null) heartTask.cancel();
    }
    /**
     * 把包放到队列里等待发出
     */
    public void enqueue(ParseResult packet) {
        try {
            // writeQueue has no capacity bound, so put does not block; on interrupt the packet is
            // dropped.
            this.writeQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * 从池子里面拿出一个包来，池子为空时新建一个
     */
    public ParseResult obtainPacket() {
        ParseResult packet = null;
        try {
            // Packets return to the pool only after the write loop is done with them, including
            // any ack waits; a recycled packet keeps whatever fields it last had.
            packet = this.packetPool.poll(5, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (packet == null) {
            packet = createPacket();
        }
        return packet;
    }

    /**
     * Loops are stopped by flag only and not joined, so each may finish one more poll or read
     * after this returns.
     */
    public void release() {
        Logcat.e("BaseWrapper", "release...." + this);
        if (readTask != null) {
            readTask.cancel();
            readTask = null;
        }

        receiveQueue.clear();

        if (heartTask != null) {
            heartTask.cancel();
            heartTask = null;
        }

        if (writeTask != null) {
            writeTask.cancel();
            writeTask = null;
        }

        if (processTask != null) {
            processTask.cancel();
            processTask = null;
        }

        packetPool.clear();
        writeQueue.clear();

        sequence = 0;
        connection = null;
        receivedBytes.set(0);
    }

    // 然后这里进行解析
    private class ProcessTask implements Runnable {
        private volatile boolean canceled = false;

        ProcessTask() {
            Logcat.d("BaseWrapper", "ProcessTask()");
        }

        void cancel() {
            Logcat.d("BaseWrapper", "process canceled...");
            canceled = true;
        }

        @Override
        public void run() {
            while (!canceled) {
                try {
                    // A 5 ms poll rather than take lets the canceled flag be rechecked at least
                    // every 5 ms.
                    byte[] data = BaseWrapper.this.receiveQueue.poll(5, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        processData(data);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logcat.d("BaseWrapper", "process task finished");
        }
    }

    private class ReadTask implements Runnable {
        private volatile boolean canceled = false;

        ReadTask() {
            Logcat.d("BaseWrapper", "ReadTask created");
        }

        void cancel() {
            Logcat.d("BaseWrapper", "interrupt ReadTask thread");
            canceled = true;
        }

        @Override
        public void run() {
            // One 64 KiB buffer is reused for every read.
            byte[] buffer = new byte[64 * 1024];
            int size;
            while (!canceled) {
                try {

                    // 连接不为空时一直进行读取操作
                    if (connection != null) {
                        size = connection.readBulk(buffer, 50);

                        // Reads returning zero or a negative size are ignored.
                        if (size > 0) {
                            receivedBytes.addAndGet(size);
                            if (receivedBytes.get() > Long.MAX_VALUE) receivedBytes.set(0);

                            // A copy is needed because the buffer is overwritten by the next read
                            // while this chunk still waits in receiveQueue.
                            byte[] data = ByteUtil.copyRange(buffer, 0, size);// 只取实际读到的部分
                            // 这里不做解析，只把数据放到接收队列
                            receiveData(data);
                        }
                    } else {
                        Logcat.e("BaseWrapper", "mConnectionPort = null!!!");
                    }
                } catch (Exception e) {
                    // Any read failure is printed and the loop keeps going; only cancel ends it.
                    e.printStackTrace();
                }
            }
            Logcat.d("BaseWrapper", "ReadTask task finished");
        }
    }

    /**
     * Written by the read thread and drained by takeReceivedBytes from any thread, hence atomic.
     */
    private final AtomicLong receivedBytes = new AtomicLong();

    // 写数据任务在这里面
    private class WriteTask implements Runnable {
        private volatile boolean canceled = false;

        void cancel() {
            Logcat.d("BaseWrapper", "write canceled...");
            canceled = true;
        }

        @Override
        public void run() {
            while (!canceled) {
                try {
                    // The 5 ms timeout lets the loop notice cancel while the queue is empty.
                    ParseResult packet = BaseWrapper.this.writeQueue.poll(5, TimeUnit.MILLISECONDS);// 每次等5ms取一个

                    if (packet == null) continue;

                    // 这个时候sequence进行+1操作
                    packet.setSequence(++sequence);
                    // Cleared before sending so an earlier ack does not count for this packet, and
                    // a quick ack to this one is kept.
                    ackReceived = false;
                    sendData(packet.toBytes());
                    // 需要应答时等待应答，超时则重发
                    if (packet.isNeedAck()) {
                        // With the default 200 ms timeout the loop waits at most 5 times, about 1
                        // s in total. That is 1 send plus 5 resends, and the last resend is not
                        // waited on.
                        int count = 1;
                        // ackReceived is checked again under the lock, so a notify that came just
                        // before the lock was taken does not leave the thread waiting a full
                        // timeout.
                        while (!ackReceived && count <= 5) {
                            synchronized (BaseWrapper.this.writeLock) {
                                if (!ackReceived) {
                                    try {
                                        // A timeout of 0 means wait(0), which blocks until a
                                        // notify arrives.
                                        BaseWrapper.this.writeLock.wait(getAckTimeout());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!ackReceived) {
                                // 重发前序号加1
                                packet.setSequence(++sequence);
                                Logcat.d("BaseWrapper", "retry send data," + ByteUtil.toHexString(packet.toBytes()) + " count = " + count);
                                sendData(packet.toBytes());
                                count ++;
                            }
                        }
                    }
                    // The packet is pooled whether or not it was acked, including packets that
                    // were enqueued without coming from obtainPacket.
                    BaseWrapper.this.packetPool.put(packet);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logcat.d("BaseWrapper", "write task finished");
        }
    }

    // 心跳任务，按间隔构建心跳包并放入发送队列
    private class HeartTask implements Runnable {
        private volatile boolean canceled = false;
        /**
         * Default only; startHeartbeat always overrides it.
         */
        private long interval = 500L;

        void cancel() {
            canceled = true;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            while (!canceled) {
                ParseResult packet = obtainPacket();
                // A null result ends the heartbeat loop for good, until startHeartbeat runs again.
                ParseResult result = packet.buildHeartbeat(packet);
                if (result != null) {
                    enqueue(result);
                } else break;

                try {
                    // An interrupt is printed and swallowed, so only the canceled flag stops the
                    // loop.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logcat.d("BaseWrapper", "heartbeat task finished");
        }
    }

    /**
     * 把读到的数据放到接收队列里，而不是在这里直接解析
     */
    protected void receiveData(byte[] data) {
        try {
            // The capacity counts chunks, not bytes; once 500 * 1024 arrays are queued, put blocks
            // the read loop until the process loop drains some.
            BaseWrapper.this.receiveQueue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only on the process thread, in the order the chunks were read.
     */
    protected abstract void processData(byte[] data);

    /**
     * Called whenever the pool yields nothing within 5 ms, on whichever thread calls obtainPacket.
     */
    protected abstract ParseResult createPacket();

    public long takeReceivedBytes() {
        // Reading and zeroing happen in one atomic step, so no bytes counted in between are lost;
        // reads of 100 and 60 give 160, and the next call gives 0.
        return receivedBytes.getAndSet(0);
    }

    /**
     * 等待应答的超时时间（毫秒），子类可重写
     */
    protected int getAckTimeout() {
        // Milliseconds per wait; the write loop waits up to five times this for one packet.
        return 200;
    }
}
