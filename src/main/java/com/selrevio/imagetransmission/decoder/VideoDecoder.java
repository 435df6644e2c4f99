package com.selrevio.imagetransmission.decoder;

import android.content.Context;
import android.os.Environment;
import android.view.Surface;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared harness for video decoders.
 */
public abstract class VideoDecoder
{
	/**
	 * Values for mEncodeMime, which the constructor takes as encodeType.
	 */
	public static final int ENCODE_MIME_H264 = 1;
	public static final int ENCODE_MIME_H265 = 2;
	protected int mEncodeMime;
	protected Surface mSurface;
	protected IDecodeListener mDecodeListener;
	protected int mDecodeType;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
	private FileOutputStream mOutputStream;
	private boolean mEnableTest = false;
	private String mVideoDirectory;
	private Context mContext;

	/**
	 * mDecodeType starts at 0. A wrapper copies it through getDecodeType only when this decoder is
	 * attached, so a later change here is not seen.
	 */
	public VideoDecoder(Context context, int encodeType)
	{
		mContext = context;
		mEncodeMime = encodeType;
		mDecodeType = 0;
	}

	public int getDecodeType()
	{
		return mDecodeType;
	}

	/**
	 * Takes one frame. The base only writes it to the test file, when test output is enabled and
	 * openTestFile has opened a stream; decoders override this to decode it.
	 */
	public void onFrame(byte[] data)
	{
		if (mEnableTest) writeToFile(data);
	}

	/**
	 * start work, create decoder or other things when you need
	 */
	public void onStart()
	{

	}

	public void setSurface(Surface surface)
	{
		mSurface = surface;
	}

	public Surface getSurface()
	{
		Logcat.d("get surface, " + mSurface);
		return mSurface;
	}

	/**
	 * The argument is ignored: the stored surface is cleared whichever surface is passed.
	 */
	public void clearSurface(Surface surface)
	{
		mSurface = null;
	}

	public boolean isReady()
	{
		return true;
	}

	/**在丢包后调用*/
	public void onPacketLoss(long packetLossCount)
	{
	}

	public void setDecodeListener(IDecodeListener listener)
	{
		mDecodeListener = listener;
	}

	/**
	 * decode frame data
	 *
	 * @param data frame data
	 * @return decode success or not
	 */
	public abstract boolean decode(byte[] data);

	/**
	 * Closes the stream that openTestFile opened, if any. Flush and close errors are printed, not
	 * thrown.
	 */
	public void closeOutput()
	{
		if (mOutputStream != null)
		{
			try
			{
				mOutputStream.flush();
				mOutputStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The path is relative to the external storage root. Failures are only printed, and
	 * writeToFile then writes only if mOutputStream is non-null.
	 */
	protected void openTestFile(String file)
	{
		String path = Environment.getExternalStorageDirectory() + "/" + file;
		File myFile = new File(path);
		if (!myFile.exists())
		{
			try
			{
				myFile.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			mOutputStream = new FileOutputStream(myFile);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	protected void writeToFile(byte[] data)
	{
		if (mOutputStream != null)
		{
			try
			{
				mOutputStream.write(data);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
