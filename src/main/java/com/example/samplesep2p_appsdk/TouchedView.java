/*
 * Shows a live stream from a peer-to-peer callback as video frames in an ImageView, and plays its
 * audio through an AudioTrack. CallbackService hands raw packets to onStream, which sorts them by
 * their first four bytes into a video FIFO or an audio FIFO. Two worker threads drain those FIFOs.
 * They strip a 24-byte stream header, decode the payload with the native codecs and pace output
 * against device timestamps. Decoded bitmaps go back to the UI thread through a Handler that draws
 * them into one backing bitmap. The start methods register this view with CallbackService and
 * start a thread; the stop methods end it and block until it exits.
 */
package com.example.samplesep2p_appsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.p2p.STREAM_HEAD;
import com.utility.Convert;
import com.utility.SE_AudioCodec;
import com.utility.SE_VideoCodec;

import java.nio.ByteBuffer;

/**
 * Acts as both the display surface and the CallbackService.IStream sink. Packets arrive on the
 * callback thread, decoding runs on the two player threads, and drawing runs on the handler's
 * thread, so the FIFOs and the handler are the hand-off points between them.
 */
public class TouchedView extends ImageView  implements CallbackService.IStream 
{
	private final static int WHAT_updateVFrame = 1;
	private final static int WHAT_updateLVFrame = 2;
	static final int CLICK = 3;
	/**
	 * Static, so the flag is shared by every instance. While one view holds an initialized
	 * AudioTrack, initAudioDev on any other instance returns false.
	 */
	private static boolean m_bInitAudio = false;
	private Paint mVideoPaint = new Paint();
	private Bitmap mLastFrame;
	Context m_context;
	
	float redundantXSpace = 0;   
    float redundantYSpace = 0;
    float width = 0, height = 0;
    float right, bottom, origWidth, origHeight, bmWidth, bmHeight;
    float saveScale = 1f;
    PointF last = new PointF();
    PointF start = new PointF();
	    
    private AudioTrack m_AudioTrack = null;
    private FIFO m_fifoAudio = new FIFO();
	private FIFO m_fifoVideo = new FIFO();
	private ThreadPlayAudio m_threadPlayAudio = null;
	private ThreadPlayVideo m_threadPlayVideo = null;
	
	/**
	 * Single-element arrays serve as out-parameters for the native audio codec. They receive
	 * decoder handles and, before each decode, the buffer capacity; the decoder writes back the
	 * number of bytes produced.
	 */
	int ppHandle[] = new int[1];
	int in_outLen1[] = new int[1];
	int ppADPCMHandle[] = new int[1];
	int in_outLen2[] = new int[1];
	/**
	 * Output buffer for the ADPCM decoder. Its length is passed as the capacity on every ADPCM
	 * decode.
	 */
	byte ADPCMpRaw[] = new byte[3200];

    // Handler
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case WHAT_updateVFrame:
			{
				Bundle bd = msg.getData();
				Bitmap bmVideo = (Bitmap)bd.getParcelable("image");
				mLastFrame = bmVideo;
				// The backing bitmap and canvas are made once, at the size of the first frame.
				// Later frames are drawn at 0,0 into that same bitmap, so a larger frame is
				// clipped rather than resized.
				if (canvas == null && bitmap == null) {
					bitmap = Bitmap.createBitmap(bmVideo.getWidth(), bmVideo.getHeight(), bmVideo.getConfig());
					canvas = new Canvas(bitmap);
					setImageBitmap(bitmap);
				}
				canvas.drawBitmap(bmVideo, 0, 0, new Paint());
				invalidate();
				break;
			}
			case WHAT_updateLVFrame:
			{
				Bundle bd = msg.getData();
				Bitmap bmVideo = (Bitmap)bd.getParcelable("limage");
				mLastFrame = bmVideo;	
				if (canvas == null && bitmap == null) {
					bitmap = Bitmap.createBitmap(bmVideo.getWidth(), bmVideo.getHeight(), bmVideo.getConfig());
					canvas = new Canvas(bitmap);
					setImageBitmap(bitmap);
				}
				canvas.drawBitmap(bmVideo, 0, 0, new Paint());
				invalidate();
				
				break;
			}
			default:
				;
			}
		}
	};

	Bitmap bitmap;
	Canvas canvas;
	Context context;

	public TouchedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setLongClickable(true);
		
		mVideoPaint.setARGB(255, 200, 200, 200);
	}
	
	/**
	 * Records the bitmap size for onMeasure. bm must not be null, since its width is read right
	 * away.
	 */
	public void setImageBitmap(Bitmap bm){        
        super.setImageBitmap(bm);  
        bmWidth = bm.getWidth();
        bmHeight = bm.getHeight();  
    } 
	
	/**
	 * Returns the most recent decoded frame the handler received, or null before any has arrived.
	 */
	public synchronized Bitmap getLastFrame() {
		return mLastFrame;
	}
	
	public void  startVideo(){
		// The null check makes repeated calls harmless. The view is registered with
		// CallbackService before the thread starts, so packets that arrive early already land in
		// the FIFO. The run method clears the FIFO on start, though.
		if(m_threadPlayVideo == null){
			CallbackService.setStreamInterface(this);
			m_threadPlayVideo = new ThreadPlayVideo();   
			m_threadPlayVideo.start();
		}
	}
	
	public void stopVideo(){
		if(m_threadPlayVideo != null){
			// stopPlay joins the thread, so this call blocks until the player loop exits and its
			// codec handle is released.
			m_threadPlayVideo.stopPlay();
			m_threadPlayVideo = null;
		}
	}
	
	public void  startAudio(){
		if(m_threadPlayAudio == null){
			CallbackService.setStreamInterface(this);
			m_threadPlayAudio = new ThreadPlayAudio();   
			m_threadPlayAudio.start();
		}
	}
	
	public void stopAudio(){
		if(m_threadPlayAudio != null){
			m_threadPlayAudio.stopPlay();
			m_threadPlayAudio = null;
		}
	}
	
	@Override              
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    // Fits the bitmap inside the view with its aspect ratio kept and centers it. For example,
	    // a 1080x1920 view with a 1280x720 bitmap gives scaleX 0.84375 and scaleY about 2.67, so
	    // the scale is 0.84375. The scaled height is 607.5, redundantYSpace is (1920 - 607.5) / 2
	    // = 656.25 and redundantXSpace is 0.
	    width = MeasureSpec.getSize(widthMeasureSpec);
	    height = MeasureSpec.getSize(heightMeasureSpec);
	    //Fit to screen.
	    float scale;
	    float scaleX =  width / bmWidth;
	    float scaleY = height / bmHeight;
	    scale = Math.min(scaleX, scaleY);
	    saveScale = 1f;
	        
	    redundantYSpace = height - (scale * bmHeight) ;
	    redundantXSpace = width - (scale * bmWidth);
	    redundantYSpace /= (float)2;
	    redundantXSpace /= (float)2;
	    
	    origWidth = width - 2 * redundantXSpace;
	    origHeight = height - 2 * redundantYSpace;
	    // With saveScale reset to 1, these reduce to -2 * redundantXSpace and -2 *
	    // redundantYSpace; in the example above they are 0 and -1312.5.
	    right = width * saveScale - width - (2 * redundantXSpace * saveScale);
	    bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
	}
	
	/**
	 * Called on the video thread. It only wraps the bitmap in a message, and the actual drawing
	 * happens on the handler's thread. nLotID is not used.
	 */
	protected void updateVFrame(Bitmap bmp, int nLotID) {  
		Message message = new Message();
		message.what = WHAT_updateVFrame;

		Bundle data = new Bundle();
		data.putParcelable("image", bmp);
		
		message.setData(data);
		handler.sendMessage(message);
		
	}
	
	/**
	 * Same as updateVFrame, but for MJPEG frames, under its own message code and bundle key.
	 */
	protected void updateLVFrame(Bitmap bmp, int nLotID)
	{		
		Message message = new Message();
		message.what = WHAT_updateLVFrame;

		Bundle data = new Bundle();
		data.putParcelable("limage", bmp);
		
		message.setData(data);
		handler.sendMessage(message);		
	}
	
	@Override
	public void onStream(String pDID, byte[] pData, int nDataSize, int pUserData) 
	{		
		// Packets shorter than the 24-byte stream header are dropped here, before queuing.
		if(pData == null || pData.length < 24)
			return;
		
		// Reads the first four bytes as a little-endian int. Values below 256 are queued as video
		// and all others as audio, which matches the codec IDs used later: 1 and 2 for video, 256
		// and 257 for audio.
		if(Convert.byteArrayToInt_Little(pData, 0) < 256)
		{
			System.out.println("TouchedView::onStream, video nDataSize=" + nDataSize);
			m_fifoVideo.addLast(pData, nDataSize);
		} else{
			
			System.out.println("TouchedView::onStream, audio nDataSize=" + nDataSize);
			m_fifoAudio.addLast(pData, nDataSize);
		}
	}
	
	class ThreadPlayAudio extends Thread
	{
		/**
		 * Buffer capacity of 3200 bytes, used both for decoded PCM output and as the initial
		 * capacity value for the decoders.
		 */
		public static final int MAX_AUDIOBUF = 1600 * 2;
		public static final int ADPCM_ENCODE_BYTE_SIZE = 160;
		public static final int ADPCM_DECODE_BYTE_SIZE = 640;//2 byte * 160	
		
		byte pRaw[] = new byte[MAX_AUDIOBUF];
		byte bufTmp[] = new byte[ADPCM_DECODE_BYTE_SIZE];
		short pRawSpxToPCM[] = new short[MAX_AUDIOBUF];
		short bufTmpShort[] = new  short[ADPCM_DECODE_BYTE_SIZE/2];
		STREAM_HEAD stStreamHead = new STREAM_HEAD();
		
		volatile boolean bPlaying = true;
		/**
		 * Anchor pair for pacing: the first device timestamp seen and the local wall-clock time
		 * when it was seen.
		 */
		long m_nFirstTickLocal_audio=0, m_nTick2_audio=0, m_nFirstTimestampDevice_audio=0;
		int nNoPlayCount=0;
		
		
		@Override
		public void run() 
		{
			boolean bFirst = true;
			// Discards packets queued before this thread started, then creates two decoder
			// handles. The type-2 handle serves codec 257 and the type-1 handle serves codec 256.
			m_fifoAudio.removeAll();
			
			ppHandle[0] = -1;
			in_outLen1[0] = MAX_AUDIOBUF;
			ppADPCMHandle[0] = -1;
			in_outLen2[0] = MAX_AUDIOBUF;
			
			SE_AudioCodec.SEAudio_Create((short)2, ppHandle);
			SE_AudioCodec.SEAudio_Create((short)1, ppADPCMHandle);
			
			System.out.println("----ThreadPlayAudio going...");
						
			byte[] audioData;
			while(bPlaying)
			{
				// Polls every 6 ms when the queue is empty instead of blocking, so a cleared
				// bPlaying is noticed within one sleep.
				if(m_fifoAudio.isEmpty())
				{
					try {
						Thread.sleep(6);
					} catch (InterruptedException e) {							
						e.printStackTrace();
					}
					continue;
				}
				
				audioData = m_fifoAudio.removeHead();
				if(audioData != null && audioData.length >= 24)
				{
					// The device is opened lazily on the first usable packet, as 8000 Hz mono
					// 16-bit. Channel 0 selects mono and dataBit 1 selects 16-bit.
					if(bFirst)
					{
						bFirst = false;
						
						boolean bRet = initAudioDev(8000, 0, 1);
							if(bRet)
								m_AudioTrack.play();
					}
					
					stStreamHead.setData(audioData);
					// skip the 24-byte stream header
					int nAudioDataSize = audioData.length - 24;
					// Shifts the payload down to offset 0 in place. Bytes past nAudioDataSize keep
					// old data, so only the size passed along marks the valid region.
					System.arraycopy(audioData, 24, audioData, 0, nAudioDataSize);
					
					System.out.println("aaaa---"+nAudioDataSize);
					
					long nTimestamp = stStreamHead.getTimestamp();
					myDoAudioData(stStreamHead, nTimestamp, audioData, nAudioDataSize);
				}
			}
			
			// Runs only after the loop exits, so the AudioTrack is released on this thread, after
			// the last write.
			deinitAudioDev();
			System.out.println("===ThreadPlayAudio exit.");
		}
		
		/**
		 * Returns false without doing anything if the static flag is already set. It also returns
		 * false if the minimum buffer size query reports an error or the AudioTrack constructor
		 * rejects the arguments. In those cases m_AudioTrack stays null and decoded audio is
		 * discarded.
		 */
		public synchronized boolean initAudioDev(int sampleRateInHz, int channel, int dataBit)
	    {
	    	boolean bRet = false;
	    	if (false == m_bInitAudio)
	    	{	   
	    		int channelConfig; 
	    		if (1 == channel)
	    			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO; 
	    		else
	    			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO; 
	    		
	    		int audioFormat;
	    		if (1 == dataBit)
	    			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	    		else
	    			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
	    		
	        	// The smallest legal buffer is used, which keeps latency low for streamed
	        	// playback.
	        	int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
	        	if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR)
	        		return false;
	        	
	            try 
	            {
	            	m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
	            			sampleRateInHz, channelConfig,
	            			audioFormat, mMinBufSize, AudioTrack.MODE_STREAM);
	            }
	            catch (IllegalArgumentException iae) 
	            {
	            	iae.printStackTrace();
	            	return bRet;
	            }
	    		
            	m_AudioTrack.play();
	    		m_bInitAudio = true;
	    		bRet = true;
	    	}
	    	
	    	return bRet;
	    }
		
		/**
		 * Releases the track and clears the static flag, so another initAudioDev call, on this
		 * view or another, can open the device again.
		 */
		public synchronized void deinitAudioDev()
	    {
	    	if (m_bInitAudio)
	    	{
	    		if (null != m_AudioTrack)
	    		{
	    			m_AudioTrack.stop();
	    			m_AudioTrack.release();	
	    			m_AudioTrack = null;
	    			m_bInitAudio = false;
	    		}
	    	}
	    }
		
	    /**
	     * Clears the loop flag, waits for run to finish, then empties the FIFO. Packets that
	     * arrive after the join are dropped, so a later start begins fresh.
	     */
	    public void stopPlay()
	    {
	        bPlaying = false;
	        if(this.isAlive()) 
	        {
	            try {
	                this.join();
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }
	        
	        while(! m_fifoAudio.isEmpty())
        	{
            	m_fifoAudio.removeHead();
        	}
	    }
        
		private void myDoAudioData(STREAM_HEAD stAVDataHead,  long nDevTimestamp, byte[] bytAudioData, int nAudioDataSize)
    	{
    		switch (stAVDataHead.getCodecID())
    		{
    			case 256: // ADPCM
    			{
    				// Resets the capacity before each decode because the previous call overwrote
    				// it with the produced length. The decoder reports its output size through
    				// in_outLen2[0], and that many bytes are written to the track.
    				in_outLen2[0] = ADPCMpRaw.length;
    				SE_AudioCodec.SEAudio_Decode(ppADPCMHandle[0], bytAudioData, nAudioDataSize, ADPCMpRaw, in_outLen2);
    				    				
    				if (m_AudioTrack != null)
    					m_AudioTrack.write(ADPCMpRaw, 0, in_outLen2[0]);
    				System.out.println("ADPCMpRaw.length----"+in_outLen2[0]);
    			break;
    			}   			
    			case 257:
    			{
    				in_outLen1[0] = MAX_AUDIOBUF;
    				SE_AudioCodec.SEAudio_Decode(ppHandle[0], bytAudioData, nAudioDataSize, pRaw, in_outLen1);
    				System.out.println("in_outLen1--------"+in_outLen1);
    				
    				// pace playback against the device timestamps
    				m_nTick2_audio=System.currentTimeMillis();
    				if (m_nFirstTimestampDevice_audio == 0 || m_nFirstTickLocal_audio == 0) {
    					m_nFirstTimestampDevice_audio = nDevTimestamp;
    					m_nFirstTickLocal_audio = m_nTick2_audio;
    				}
    				// If the local clock or the device timestamp moves backward, both anchors are
    				// reset to the current packet, which makes the difference 0.
    				if (m_nTick2_audio < m_nFirstTickLocal_audio || nDevTimestamp < m_nFirstTimestampDevice_audio) {
    					m_nFirstTimestampDevice_audio = nDevTimestamp;
    					m_nFirstTickLocal_audio = m_nTick2_audio;					
    				}
    				long nDiffTimeStamp = nDevTimestamp - m_nFirstTimestampDevice_audio - (m_nTick2_audio - m_nFirstTickLocal_audio);
    				if (nDiffTimeStamp > 10 && nDiffTimeStamp < 100) {
    					try {
    						Thread.sleep(nDiffTimeStamp);
    					} catch (InterruptedException e) {						
    						e.printStackTrace();
    					}
    				}
    				// The counter wraps to 0 at 1000; on every other packet the decoded length is
    				// printed.
    				nNoPlayCount++;
    				if(nNoPlayCount >= 1000)
    				{
    					nNoPlayCount = 0;
    				}
    				else
    				{
    					System.out.println("in_outLen1[0------"+in_outLen1[0]);
    				}
    				
    				if (m_AudioTrack != null)
    					m_AudioTrack.write(pRaw, 0, in_outLen1[0]);
    				break;
				}
			// Any other codec ID is ignored and nothing is played.
			default:
			{
				break;
			}
		    }
    	}
		
	}
	class ThreadPlayVideo extends Thread {
		/**
		 * 1280 * 720 * 2 = 1,843,200 bytes, enough for one 1280x720 RGB_565 frame at 2 bytes per
		 * pixel.
		 */
		public static final int MAX_FRAMEBUF = 1280 * 720 * 2;

		volatile boolean bPlaying = true;
		long mTick1 = 0;
		STREAM_HEAD stStreamHead = new STREAM_HEAD();

		/**
		 * Stays true until the first H.264 frame whose parameter is 0 is accepted; earlier frames
		 * are skipped.
		 */
		boolean bFirstFrame_video = true;//active value from true to false

		int nWidth[] = new int[1];
		int nHeigh[] = new int[1];

		byte out_bmp565[] = new byte[MAX_FRAMEBUF];
		byte out_yuv420[] = new byte[MAX_FRAMEBUF];
		byte pU[] = new byte[232400];
		byte pV[] = new byte[232400];

		int ppHandleH264[] = new int[1];
		int in_outLen[] = new int[1];

		int bmpWidth = 0, bmpHeight = 0, bmpSizeInBytes = 0;
		
		
		Bitmap bmpLast = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565);
		/**
		 * Rewrapped on each decoded frame with the real frame size. This initial wrap covers the
		 * whole buffer.
		 */
		ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);
		
		long m_nFirstTickLocal_video=0, m_nTick2_video=0, m_nFirstTimestampDevice_video=0;
		
		@Override
		public void run() {
			super.run();

			System.out.println("----ThreadPlayVideo going...");

			ppHandleH264[0] = -1;
			// Decoder type 1 is the H.264 handle. A handle still at -1 after this call makes case
			// 2 skip every frame.
			SE_VideoCodec.SEVideo_Create((short) 1, ppHandleH264);
			
			m_fifoVideo.removeAll();
			bytBuffer.clear();

			byte[] videoData;
			while (bPlaying) {
				if (m_fifoVideo.isEmpty()) {
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// mTick1 records only the wall-clock time of the first dequeued packet.
				if (mTick1 == 0) {
					mTick1 = System.currentTimeMillis();
				}
				
				videoData = m_fifoVideo.removeHead();	
				if (videoData != null) {	
					myDoVideoData(videoData);	
				}
			
			}

			// The handle is destroyed only if creation succeeded, then marked -1.
			if (ppHandleH264[0] > -1) {
				SE_VideoCodec.SEVideo_Destroy(ppHandleH264);
				ppHandleH264[0] = -1;
			}

			System.out.println("===ThreadPlayVideo exit.");
		}

		public void stopPlay() {
			bPlaying = false;
			if (this.isAlive()) {
				try {
					this.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			while (!m_fifoVideo.isEmpty()) {
				m_fifoVideo.removeHead();
			}
		}

		/**
		 * Parses the 24-byte header and dispatches by codec ID: 1 is decoded as JPEG with
		 * BitmapFactory, 2 through the native H.264 decoder, and anything else is ignored.
		 */
		private void myDoVideoData(byte[] pAVData) {		
			if (pAVData.length < 24)
				return;
			
			stStreamHead.setData(pAVData);
			switch (stStreamHead.getCodecID()) {			
			case 1: { // MJPEG
				stStreamHead.getStreamDataLen();
				System.arraycopy(pAVData, 24, pAVData, 0, pAVData.length-24);
				
				// After the shift, the JPEG occupies the first length-24 bytes. The decode result
				// may be null, and then nothing is posted.
				Bitmap bmp = BitmapFactory.decodeByteArray(pAVData,0,pAVData.length-24);						
				if (bmp == null)
					break;
				bmpLast = bmp;
				updateLVFrame(bmpLast, 0);
				System.out.println("mjpeg执行这里－－－");		

				break;
			}
			case 2: { // H.264
				if (ppHandleH264[0] > -1) {
					// skip frames until the first one with parameter 0
					if (bFirstFrame_video && stStreamHead.getParameter()!=0){
						break;		
					}
					if(bFirstFrame_video) bFirstFrame_video = false;
					
					int nFrameSize = stStreamHead.getStreamDataLen();
					// Rejects a declared frame length that is negative or larger than the bytes
					// after the header, so the decoder never reads past the packet.
					if (nFrameSize < 0 || nFrameSize > pAVData.length - 24)
						break;
					System.arraycopy(pAVData, 24, pAVData, 0, pAVData.length-24);
					
					// Runs at most once: it ends through a break or by setting nFrameSize to 0 at
					// the bottom.
					while (nFrameSize > 0) {												
						in_outLen[0] = MAX_FRAMEBUF;
						
						// A negative return means the frame is dropped. On success out_bmp565
						// holds RGB_565 pixels, and nWidth and nHeigh hold the frame size.
						if(SE_VideoCodec.SEVideo_Decode2RGB565(ppHandleH264[0], pAVData, nFrameSize, out_bmp565, in_outLen, nWidth, nHeigh) < 0)
							break;
						
						if (bPlaying == false)
							break;

						// The bitmap is rebuilt only when the width changes; a change in height
						// alone keeps the old bitmap. For example, 640x360 gives bmpSizeInBytes =
						// 640 * 360 * 2 = 460,800.
						if ((nWidth[0] > 0) && (nWidth[0] != bmpWidth)) {
							bmpWidth = nWidth[0];
							bmpHeight = nHeigh[0];
							bmpSizeInBytes = bmpWidth * bmpHeight * 2;

							bmpLast = null;
							bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
						}
						long nCurDevTimeStamp = stStreamHead.getTimestamp();
						// pace rendering against the device timestamps
						m_nTick2_video=System.currentTimeMillis();
						if (m_nFirstTimestampDevice_video == 0 || m_nFirstTickLocal_video == 0) {
							m_nFirstTimestampDevice_video = nCurDevTimeStamp;
							m_nFirstTickLocal_video = m_nTick2_video;
						}
						// Same pacing rule as audio, but sleeps only when the lead is between 10
						// and 500 ms, exclusive.
						if (m_nTick2_video < m_nFirstTickLocal_video || nCurDevTimeStamp < m_nFirstTimestampDevice_video) {
							m_nFirstTimestampDevice_video = nCurDevTimeStamp;
							m_nFirstTickLocal_video = m_nTick2_video;
						
						}
						long nDiffTimeStamp = nCurDevTimeStamp - m_nFirstTimestampDevice_video - (m_nTick2_video - m_nFirstTickLocal_video);
						if (nDiffTimeStamp > 10 && nDiffTimeStamp < 500) {
							try {
								Thread.sleep(nDiffTimeStamp);
							} catch (InterruptedException e) {						
								e.printStackTrace();
							}
						}

						// Skips the copy until a frame size is known, or when the size would
						// exceed the output buffer that is about to be wrapped.
						if (bmpSizeInBytes <= 0 || bmpSizeInBytes > out_bmp565.length)
							break;

						bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
						bmpLast.copyPixelsFromBuffer(bytBuffer);

						// Posts a copy, so the next decode can overwrite bmpLast while the UI
						// thread still draws the previous frame.
						updateVFrame(bmpLast.copy(Bitmap.Config.RGB_565, false), 0);

						nFrameSize = 0;
					}					
				}
				break;
			}
			default: {
				
			}
			}

		}

	}
	
	/**
	 * Returns an empty string for null; otherwise it decodes the bytes with the platform default
	 * charset.
	 */
	public static String byteArrayToString(byte[] data) {
		if(data == null) { return ""; }
		return new String(data);
	}

}
