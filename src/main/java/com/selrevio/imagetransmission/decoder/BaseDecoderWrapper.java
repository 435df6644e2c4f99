/*
 * Paces video packets into a decoder on one background thread and hands decoded frames to a
 * listener on another. Subclasses add packets through enqueue. DecodeLoop, started by the
 * constructor on a cached pool, passes each packet's bytes to the subclass's decodeFrame. It then
 * picks a sleep from the returned decode time, the head packet's timestamp and the queue depth
 * measured against DecodeConfig thresholds. Frames given to dispatchFrame reach FrameDispatcher,
 * which the first setFrameListener call starts, and reset stops both threads and clears the queue
 * and counters.
 */
package com.selrevio.imagetransmission.decoder;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.log.Logcat;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import util.ExecutorManager;

public abstract class BaseDecoderWrapper
{
	protected VideoDecoder decoder;
	private Executor executor;
	private final BlockingQueue<Packet> frameQueue = new LinkedBlockingDeque<Packet>();
	private DecodeConfig decodeConfig;
	/**解码方式*/
	private volatile int decodeType;

	private DecodeLoop decodeLoop;
	/**丢包*/
	protected long lostPackets = 0L;
	/**上一个包序列号*/
	protected int lastSeq = 0;
	/**连接方式*/
	private int connectionType;
	protected int imageLength;

	public BaseDecoderWrapper(VideoDecoder decoder, int connectionType)
	{
		imageLength = 0;
		this.connectionType = connectionType;
		executor = ExecutorManager.getInstance().getCachedPool();
		this.decoder = decoder;
		if (decoder != null)
		{
			decodeType = decoder.getDecodeType();
		}
		this.decodeConfig = new DecodeConfig();

		decodeLoop = new DecodeLoop();
		executor.execute(decodeLoop);
	}

	private boolean decodeBytes(byte[] bytes)
	{
		if (decoder == null) return false;
		return decoder.decode(bytes);
	}

	public void setDecoder(VideoDecoder decoder)
	{
		this.decoder = decoder;
		if (decoder != null)
		{
			decodeType = decoder.getDecodeType();
		}
	}

	public void setDecodeConfig(DecodeConfig decodeConfig)
	{
		this.decodeConfig = decodeConfig;
	}

	protected void enqueue(Packet packet)
	{
		frameQueue.add(packet);
	}

	public void pushData(byte[] frame, int timestamp)
	{

	}

	public void onPacket(byte[] packet, int timestamp)
	{
	}

	public void onFrameData(byte[] frame)
	{
	}

	/**
	 * Decodes one queued payload and returns the milliseconds it took; DecodeLoop subtracts this
	 * from the packet timestamp to get its sleep.
	 */
	protected abstract long decodeFrame(byte[] frame);

	protected void dispatchFrame(byte[] frame)
	{
		if (frameDispatcher != null) frameDispatcher.enqueue(frame);
	}

	private FrameListener frameListener;

	private FrameDispatcher frameDispatcher;

	/**
	 * Only the first call starts a dispatcher thread; later calls just replace the listener, which
	 * the dispatcher reads for every frame.
	 */
	public void setFrameListener(FrameListener listener)
	{
		this.frameListener = listener;
		if (frameDispatcher == null)
		{
			frameDispatcher = new FrameDispatcher(new WeakReference<>(this));
			executor.execute(frameDispatcher);
		}
	}

	public long getLostPackets()
	{
		return lostPackets;
	}

	public int getLastSeq()
	{
		return lastSeq;
	}

	/**
	 * Stops both loops without restarting them; since frameDispatcher stays non-null, a later
	 * setFrameListener does not start a new one.
	 */
	public void reset()
	{
		if (decodeLoop != null) decodeLoop.stop();
		frameQueue.clear();
		imageLength = 0;
		lostPackets = 0;
		lastSeq = 0;
		if (frameDispatcher != null) frameDispatcher.stop();
	}

	private class DecodeLoop implements Runnable
	{
		private volatile boolean stopped = false;

		public void stop()
		{
			stopped = true;
		}

		@Override
		public void run()
		{
			while (!Thread.currentThread().isInterrupted() && !stopped)
			{
				try
				{
					Packet packet = frameQueue.poll(300L, TimeUnit.MICROSECONDS);
					if (packet != null)
					{
						long decodeTime = decodeFrame(packet.getData());
						int queueSize = frameQueue.size();
						Logcat.d("BaseDecoderWrapper", "connectionType: " + connectionType + ", queueSize: " + queueSize);
						// Type 2 goes straight back to polling after each decode, without
						// sleeping; backlog packets decoded below stay in the queue with timestamp
						// 0.
						if (connectionType == 2)
						{
							// no pacing here; on a large backlog decode queued packets directly and drop failures
							if (queueSize > 30)
							{
								for (Packet p : frameQueue)
								{
									if (decodeBytes(p.getData()))
									{
										p.timestamp = 0;
									} else
									{
										//解码失败
										frameQueue.remove(p);
									}
								}
							}
							continue;
						}
						Packet head;
						int rtpDiff;
						long sleepTime;
						synchronized (frameQueue)
						{
							Logcat.d("BaseDecoderWrapper", "queueSize: " + queueSize + ", mDecodeType: " +
									decodeType + ", decodeTime: " + decodeTime);
							Logcat.d("BaseDecoderWrapper", "decode config: " + decodeConfig);
							if (queueSize > 0)
							{
								head = frameQueue.peek();
								if (head == null) continue;
								rtpDiff = head.getTimestamp();
								sleepTime = rtpDiff - decodeTime;
								Logcat.d("BaseDecoderWrapper",
										"queueSize: " + queueSize + ", rtpDiff: " + rtpDiff + ", decodeTime: " + decodeTime + ", sleepTime: " + sleepTime);
								// Levels 1 to 3 scale the remaining gap by a rate cut to
								// hundredths: timestamp 40, decode time 10 and rate 0.8 give 30 *
								// 80 / 100 = 24 ms. Level 4 scales the raw timestamp, and level 5
								// does not sleep.
								if (queueSize <= decodeConfig.getCacheL1())
								{
									sleepTime = (sleepTime * ((int) (decodeConfig.getDecodeRate1() * 100))) / 100;
								} else if (queueSize <= decodeConfig.getCacheL2())
								{
									sleepTime = (sleepTime * ((int) (decodeConfig.getDecodeRate2() * 100))) / 100;
								} else if (queueSize <= decodeConfig.getCacheL3())
								{
									sleepTime = (sleepTime * ((int) (decodeConfig.getDecodeRate3() * 100))) / 100;
								} else if (queueSize <= decodeConfig.getCacheL4())
								{
									sleepTime = (rtpDiff * ((int) (decodeConfig.getDecodeRate4() * 100))) / 100;
								} else if (queueSize <= decodeConfig.getCacheL5())
								{
									sleepTime = 0L;
								} else
								{
									// Above level 5 the whole backlog is decoded at once; the
									// sleep then becomes the head packet's timestamp, which is 0
									// for any packet decoded in this pass.
									sleepTime = 0L;
									for (Packet p : frameQueue)
									{
										if (decodeBytes(p.getData()))
										{
											p.timestamp = 0;
										} else
										{
											//解码失败
											frameQueue.remove(p);
										}
									}
									head = frameQueue.peek();
									if (head != null)
									{
										sleepTime = head.getTimestamp();
									}
								}
								Logcat.d("BaseDecoderWrapper", "final sleep time: " + sleepTime);
								// A zero, negative or 300 ms and longer value skips the sleep, so
								// one pass never sleeps 300 ms or more.
								if (sleepTime <= 0 || sleepTime >= 300L)
								{
									continue;
								}
							} else
							{
								// With nothing else queued, the gap comes from the packet just
								// decoded: timestamp 33 and decode time 5 give 28, and rate 1.0
								// gives a 28 ms sleep. A timestamp outside 1..299 leaves the
								// decode time itself to be scaled.
								rtpDiff = packet.getTimestamp();
								Logcat.d("BaseDecoderWrapper", "rtpDiff: " + rtpDiff + ", decodeTime: " + decodeTime);
								if (rtpDiff > 0 && rtpDiff < 300L)
								{
									decodeTime = rtpDiff - decodeTime;
								}
								sleepTime = (decodeTime * ((int) (decodeConfig.getDecodeRate1() * 100))) / 100;
								Logcat.d("BaseDecoderWrapper", "sleepTime: " + sleepTime);
								if (sleepTime <= 0 || sleepTime >= 300L)
								{
									continue;
								}
							}
							Thread.sleep(sleepTime);
						}
					}
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					Logcat.d("BaseDecoderWrapper", "frame thread interrupted");
				}
			}
		}
	}

	private static class FrameDispatcher implements Runnable
	{
		private final BlockingQueue<byte[]> frameQueue;
		private volatile boolean stopped = false;
		private BaseDecoderWrapper wrapper;

		FrameDispatcher(WeakReference<BaseDecoderWrapper> wrapperReference)
		{
			frameQueue = new LinkedBlockingDeque<byte[]>();
			// The weak reference is resolved once here, so the dispatcher holds a strong reference
			// to the wrapper for its whole life.
			wrapper = wrapperReference.get();
		}

		public void stop()
		{
			frameQueue.clear();
			stopped = true;
		}

		void enqueue(byte[] frame)
		{
			frameQueue.add(frame);
		}

		@Override
		public void run()
		{
			while (!Thread.currentThread().isInterrupted() && !stopped)
			{
				try
				{
					// After 300 microseconds without a frame, poll returns null, and that null is
					// still handed to onFrame.
					byte[] frame = frameQueue.poll(300L, TimeUnit.MICROSECONDS);
					if (wrapper != null && wrapper.frameListener != null)
					{
						wrapper.frameListener.onFrame(frame);
					}
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One queued payload and its timestamp, which DecodeLoop treats as milliseconds to wait; the
	 * outer class sets it to 0 after decoding the packet in a backlog pass.
	 */
	public static class Packet
	{
		private byte[] data;
		private int timestamp;

		public Packet(byte[] data, int timestamp)
		{
			this.data = data;
			this.timestamp = timestamp;
		}

		public byte[] getData()
		{
			return data;
		}

		public int getTimestamp()
		{
			return timestamp;
		}
	}
}
